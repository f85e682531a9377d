package com.taldeno.gameday.search

import com.taldeno.gameday.GameView
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.lineup.ListRow

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Search controller: games are matched at once, channels and VOD groups are filled in as their
 * sources answer.
 */
class SearchEngine(
    private val sources: Sources,
    private val scope: CoroutineScope,
    private val debounceMs: Long = DEBOUNCE_MS,
) {

    interface Sources {
        suspend fun channels(query: String): List<ListRow>

        fun games(): List<GameView>

        suspend fun prepareSavedVod(kind: VodKind): Boolean

        suspend fun prepareVod(kind: VodKind, onProgress: (Int, Int) -> Unit): Boolean

        suspend fun vod(kind: VodKind, query: String, download: Boolean): List<VodItem>
    }

    /** Preparation state of one VOD kind. */
    internal sealed interface Warm {
        data object Idle : Warm
        /** Progress as reported by [Sources.prepareVod]. */
        data class Loading(val done: Int, val total: Int) : Warm
        data object Failed : Warm
        data object Ready : Warm
    }

    /** Preparation state per VOD kind, shared by every search. */
    internal val warm: Map<VodKind, MutableStateFlow<Warm>> =
        VodKind.entries.associateWith { MutableStateFlow<Warm>(Warm.Idle) }

    /** Runs one VOD preparation at a time. */
    private val warmOrder = Mutex()

    /** The collapsed query stream: requests are debounced by [debounceMs] (an empty key passes at once),
     * and a request identical to the last (same key AND same load set) never starts a second search.
     * [flatMapLatest] cancels the previous search the instant the next request lands. */
    fun results(requests: Flow<SearchRequest>): Flow<SearchResults> =
        requests
            .debounce { if (it.key.isEmpty()) 0L else debounceMs }
            .distinctUntilChanged { a, b -> a.key == b.key && a.loads == b.loads }
            .flatMapLatest { search(it) }

    /** All groups for [req], re-sent each time one of them changes. */
    fun search(req: SearchRequest): Flow<SearchResults> = channelFlow {
        // An empty key sends only NONE and touches no source.
        if (req.key.isEmpty()) {
            send(SearchResults.NONE)
            return@channelFlow
        }

        // The lock orders updates from the channel and VOD coroutines, so no update works from a
        // stale current state.
        val lock = Mutex()
        var current = SearchResults(
            req.text,
            Part.Ready(GameSearch.search(sources.games(), req.text)),
            Part.Loading(),
            Part.Loading(),
            Part.Loading(),
        )
        // Games are matched in memory, so this first state already holds them while the other
        // parts load.
        send(current)

        // Serializes concurrent updates so every changed state is sent exactly once.
        suspend fun update(transform: (SearchResults) -> SearchResults) {
            lock.withLock {
                val next = transform(current)
                // Equal states are skipped, so an unchanged part, such as repeated identical
                // progress, sends nothing.
                if (next != current) {
                    current = next
                    send(next)
                }
            }
        }

        launch {
            val part = attempt { sources.channels(req.text) }
            update { it.copy(channels = part) }
        }

        listOf(SearchKind.MOVIES to VodKind.MOVIE, SearchKind.SHOWS to VodKind.SERIES).forEach { (kind, vod) ->
            launch {
                fun set(results: SearchResults, part: Part<VodItem>): SearchResults =
                    if (kind == SearchKind.MOVIES) results.copy(movies = part) else results.copy(shows = part)

                val part: Part<VodItem> = when {
                    // The requested kind is prepared on demand, showing its progress meanwhile.
                    req.loads == kind -> {
                        // The state flow replays its current value, so progress already reported
                        // by another search appears at once; waiting stops at the first Ready,
                        // Failed or Idle.
                        val state = warmUp(vod).onEach {
                            if (it is Warm.Loading) update { results -> set(results, Part.Loading(it.done, it.total)) }
                        }.first { it !is Warm.Loading }
                        if (state == Warm.Ready) attempt { sources.vod(vod, req.text, true) }
                        else Part.Failed
                    }
                    // A kind prepared earlier is searched with download enabled even when this
                    // request did not ask to load it.
                    warm.getValue(vod).value == Warm.Ready -> attempt { sources.vod(vod, req.text, true) }
                    // Otherwise only already saved content is searched.
                    else -> try {
                        if (sources.prepareSavedVod(vod)) attempt { sources.vod(vod, req.text, false) }
                        else Part.NotSaved
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (_: Exception) {
                        Part.NotSaved
                    }
                }
                update { set(it, part) }
            }
        }
    }

    /** Starts preparing [kind] unless it is already loading or ready. */
    private fun warmUp(kind: VodKind): StateFlow<Warm> {
        val s = warm.getValue(kind)
        // Both Idle and Failed restart preparation, so a failed kind is retried by the next search
        // that loads it; the compare-and-set lets only one caller launch it while others just
        // observe the same flow.
        if (s.compareAndSet(Warm.Idle, Warm.Loading(0, 0)) || s.compareAndSet(Warm.Failed, Warm.Loading(0, 0))) {
            // Undispatched start enters the mutex wait at once, in call order, and runs in the
            // engine scope so a cancelled search does not stop a preparation other searches share.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                try {
                    val ok = warmOrder.withLock {
                        sources.prepareVod(kind) { done, total -> s.value = Warm.Loading(done, total) }
                    }
                    s.value = if (ok) Warm.Ready else Warm.Failed
                } catch (cause: CancellationException) {
                    // A cancelled preparation returns to Idle rather than Failed, so it is not
                    // reported as an error and a later search starts it again.
                    s.value = Warm.Idle
                    throw cause
                } catch (_: Exception) {
                    s.value = Warm.Failed
                }
            }
        }
        return s
    }

    /** Runs [block]; any exception other than cancellation turns into [Part.Failed]. */
    private suspend fun <T> attempt(block: suspend () -> List<T>): Part<T> = try {
        Part.Ready(block())
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        Part.Failed
    }

    companion object {
        const val DEBOUNCE_MS = 300L
    }
}
