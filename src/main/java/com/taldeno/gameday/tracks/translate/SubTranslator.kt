/*
 * Translates subtitle cues in the background. Playback calls (added, showing, seek, display) and
 * the loop in job share one CueWindow under one lock, and a conflated channel wakes the loop when
 * cues arrive. The loop gets a translator from start(), optionally translates a warm-up line, then
 * takes batches that grow to batchSize while translation is active. After each batch it bumps
 * version so readers call display again, and it saves the pairs to the cache on io. state reports
 * startup and failure, translateState publishes the on/off status, and close cancels the loop,
 * which closes the translator.
 */
package com.taldeno.gameday.tracks.translate

import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class SubTranslator(
    private val scope: CoroutineScope,
    private val start: suspend () -> LineTranslator,
    private val log: (String) -> Unit = {},
    private val batchSize: Int = 3,
    val lang: String = "",
    private val memory: TranslationCache? = null,
    private val modelTag: String = "",
    private val io: CoroutineContext = Dispatchers.IO,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    private val warmUp: Boolean = true,
) {
    // Starting lasts until start() returns. Ready holds the clock time at that moment. Failed
    // holds the exception message from start, warm-up or any batch.
    sealed interface State {
        data object Starting : State
        data class Ready(val startMs: Long) : State
        data class Failed(val reason: String) : State
    }

    private val lock = Any()
    private val window = CueWindow()
    // Conflated, so many added or showing calls before the loop looks collapse into one pending
    // wake, and trySend never suspends the caller.
    private val wake = Channel<Unit>(Channel.CONFLATED)

    // Incremented after a preload fills the window and after every finished batch.
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version
    private val _state = MutableStateFlow<State>(State.Starting)
    val state: StateFlow<State> = _state
    private val _translateState = MutableStateFlow<TranslateState>(TranslateState.Off)
    val translateState: StateFlow<TranslateState> = _translateState

    @Volatile private var closed = false
    @Volatile private var active = false
    private var stream: String? = null
    @Volatile private var preload: Job? = null
    private var trackKey: String? = null
    private var batches = 0
    val createdMs: Long = clock()
    @Volatile private var firstFromMs = createdMs
    @Volatile private var firstWhy = "open"
    @Volatile private var firstLogged = false

    // Once closed, this is always Off, whatever state holds.
    private fun publish() {
        _translateState.value =
            if (closed) TranslateState.Off
            else TranslateState.of(active, lang, _state.value, createdMs)
    }

    /** Switches translation on; only the first call records when and why. */
    fun activate(fromMs: Long = clock(), why: String = "pick") {
        if (!active) {
            firstFromMs = fromMs
            firstWhy = why
        }
        active = true
        publish()
    }

    val isActive: Boolean get() = active

    /** The film playing. Its remembered lines load off the hot path. */
    fun film(stream: String?) {
        synchronized(lock) {
            // A repeated stream returns here, so the cache is read only when the film changes.
            if (stream == this.stream) return
            this.stream = stream
        }
        val mem = memory ?: return
        if (stream == null) return
        preload = scope.launch(io) {
            val t0 = clock()
            // A failed load counts the same as nothing remembered.
            val known = try { mem.loadFilm(stream, lang, modelTag) } catch (_: Throwable) { emptyMap() }
            if (known.isEmpty()) return@launch
            val n = synchronized(lock) { window.prefill(known) }
            _version.update { it + 1 }
            log("MT remembered $n lines in ${clock() - t0} ms lang=$lang")
        }
    }

    /** The subtitle track being shown. */
    fun track(key: String?) { synchronized(lock) { trackKey = key } }

    fun added(cueText: String) { synchronized(lock) { window.added(cueText) }; wake.trySend(Unit) }
    fun showing(cueTexts: List<String>) { synchronized(lock) { window.showing(cueTexts) }; wake.trySend(Unit) }
    // Resetting batches restarts the ramp, so the first batch after a seek is one line again.
    fun seek() { synchronized(lock) { window.seek(); batches = 0 } }

    fun display(cueText: String): String? = synchronized(lock) { window.display(cueText) }
    fun isTranslated(cueText: String): Boolean = display(cueText) != null

    fun close() {
        closed = true
        job.cancel()
        preload?.cancel()
        publish()
    }

    // Launched when the object is built, so translation starts loading before any activate call.
    private val job = scope.launch job@{
        val translator = try {
            start()
        } catch (e: SubTranslateException) {
            _state.value = State.Failed(e.message)
            publish()
            return@job
        }
        _state.value = State.Ready(startMs = clock())
        publish()

        try {
            // One throwaway line before anything queues behind it, so the first
            // line a viewer waits for is not the model's first call.
            if (warmUp) {
                try { translator.translate(listOf(WARM_UP)) } catch (e: SubTranslateException) {
                    _state.value = State.Failed(e.message)
                    publish()
                    return@job
                }
            }

            while (this.isActive) {
                // The track is read before the batch is taken, so the save below files results
                // under the track shown when the batch began.
                val key = trackKey
                val batch = synchronized(lock) {
                    if (!active) emptyList() else window.next(rampSize(batches, batchSize))
                }
                if (batch.isEmpty()) {
                    // While inactive the loop sleeps until the next added or showing call. While
                    // active it also checks again every 500 ms without one.
                    if (!active) { wake.receive(); continue }
                    withTimeoutOrNull(500) { wake.receive() }
                    continue
                }
                try {
                    val t0 = clock()
                    val translated = translator.translate(batch)
                    val ms = clock() - t0
                    val waiting = synchronized(lock) {
                        window.finished(batch, translated)
                        batches++
                        window.waiting
                    }
                    _version.update { it + 1 }
                    // Example: created at 0, activated at 2000, first batch done at 12000 gives
                    // firstMs 10000 and 2000 ms of load.
                    if (!firstLogged) {
                        firstLogged = true
                        val firstMs = clock() - firstFromMs
                        val totalMs = clock() - createdMs
                        log("MT first line in $firstMs ms ($firstWhy), ${totalMs - firstMs} ms load lang=$lang")
                    }
                    log(batchLine(batch.size, ms, waiting, lang))

                    // Save off the hot path.
                    val currentStream = stream
                    val keyNow = linesKey(currentStream, key)
                    // Saves only when the film, the track and a result are all known, and pairs
                    // each source line with its translation.
                    if (memory != null && currentStream != null && keyNow != null && translated != null) {
                        val kept = batch.zip(translated)
                        scope.launch(io) { memory.save(keyNow, kept) }
                    }
                } catch (e: SubTranslateException) {
                    _state.value = State.Failed(e.message)
                    publish()
                    return@job
                }
            }
        } finally {
            // Runs on cancellation and on every failure return after start, so the translator is
            // closed in all those cases.
            translator.close()
        }
    }

    /** Where this batch's lines are filed: the film, the track, the language and the model. */
    private fun linesKey(stream: String?, track: String?): TranslationCache.Key? =
        if (stream == null || track == null) null else TranslationCache.Key(stream, track, lang, modelTag)

    companion object {
        // The first two batches are one line each and the third is two. After that, batches use
        // the full size.
        private val RAMP = intArrayOf(1, 1, 2, /* then full */)

        /** A throwaway line translated before the first real batch. */
        const val WARM_UP = "Where are you going tonight?"

        // With full=3, n=0 gives 1, n=2 gives 2 and n=5 gives 3. With full=1, n=2 is capped at 1.
        // With full=0, the range becomes 1..1, so the result is 1.
        fun rampSize(n: Int, full: Int): Int =
            (if (n < RAMP.size) RAMP[n] else full).coerceIn(1, full.coerceAtLeast(1))

        fun batchLine(lines: Int, ms: Long, waiting: Int, lang: String): String {
            // ms is floored at 1 to avoid dividing by zero. For example, 3 lines in 1500 ms prints
            // 2.0.
            val rate = String.format(Locale.ROOT, "%.1f", lines * 1000.0 / ms.coerceAtLeast(1L))
            return "MT batch $lines lines $ms ms $rate lines/s ($waiting waiting) lang=$lang"
        }
    }
}
