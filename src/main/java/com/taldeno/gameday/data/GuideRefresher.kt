package com.taldeno.gameday.data

import android.content.SharedPreferences
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.onnow.GuideOutcome
import com.taldeno.gameday.onnow.GuideSchedule
import com.taldeno.gameday.onnow.GuideState
import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the guide index fresh. Each attempt downloads the guide into a staging directory, builds
 * the index there, and only replaces the existing index when the content changed.
 *
 * The attempt decision lives in [GuideSchedule]; this class persists its results under fixed
 * `guide_*` preference keys and exposes them through `status`.
 */
class GuideRefresher(
    private val dir: File,
    private val prefs: SharedPreferences,
    private val source: GuideSource,
    private val scope: CoroutineScope,
    private val clock: () -> Long = System::currentTimeMillis,
    private val zone: () -> ZoneId = ZoneId::systemDefault,
    private val onIndex: (GuideIndex.Built) -> Unit = {},
    /** While this is false (app backgrounded) the loop neither fetches nor schedules a wakeup. */
    val awake: StateFlow<Boolean> = AppForeground.loops,
) {
    /** Schedule state, mirrored in prefs. */
    @Volatile
    var state: GuideState = GuideSchedule.decode(prefs.getString(SCHEDULE, null))
        private set

    private val _status = MutableStateFlow(statusOf(state))

    /** Current guide status, updated whenever the schedule state changes. */
    val status: StateFlow<GuideStatus> = _status

    // Wakes the loop early; conflated so repeated pokes collapse into one.
    internal val poke = Channel<Unit>(Channel.CONFLATED)

    @Volatile private var wanted: Set<String>? = null

    /** 0 until the lists first exist. */
    @Volatile private var listsReadyAt = 0L

    @Volatile private var wantedNow = false

    /** Epoch-millis until which the provider guard pauses fetching. 0 = no pause seen. */
    @Volatile private var guardUntil = 0L

    private var job: Job? = null

    /**
     * The guide is only worth pulling once the event lists exist. Records the wanted ids and the
     * first time lists were ready, starts the loop on the first call, and pokes it.
     */
    @Synchronized
    fun listsReady(wantedIds: Set<String>) {
        wanted = wantedIds
        // Only the first readiness time is kept; later calls update the wanted ids but never move
        // this time.
        if (listsReadyAt == 0L) listsReadyAt = clock()
        if (job == null) job = scope.launch(Dispatchers.IO) {
            // Pokes the loop whenever the app comes back to the foreground.
            launch { awake.collect { if (it) poke.trySend(Unit) } }
            loop()
        }
        poke.trySend(Unit)
    }

    /**
     * Same as [listsReady] for a process without the loop: the lists were stored at [savedAt],
     * so that timestamp counts as the moment they became ready.
     */
    fun listsSaved(savedAt: Long, wantedIds: Set<String>?) {
        wanted = wantedIds
        // Does not start the loop or poke it; it only seeds the state that nextAt reads.
        if (listsReadyAt == 0L) listsReadyAt = savedAt
    }

    /** Asks for a fetch as soon as possible while there is no index yet. */
    fun wantNow() {
        // Once set, further calls do nothing until a new or unchanged index clears the flag.
        if (!hasIndex() && !wantedNow) {
            wantedNow = true
            poke.trySend(Unit)
        }
    }

    /** Earliest epoch-millis to attempt, or null when nothing is worth attempting. */
    fun nextAt(now: Long = clock()): Long? = GuideSchedule.nextAt(
        state, now, listsReadyAt, hasIndex(), wantedNow, Playback.lastStart, guardUntil,
    )

    fun hasIndex(): Boolean = GuideIndex.file(dir).isFile

    companion object {
        const val SCHEDULE = "guide_schedule"

        const val ETAG = "guide_etag"
        const val MODIFIED = "guide_modified"
        const val HASH = "guide_hash"

        /** Wake no later than this, so a changed setting is never stuck behind a long sleep. */
        private const val MAX_SLEEP = 15 * 60 * 1000L

        // Shared by all instances, so only one attempt runs at a time.
        private val running = Mutex()

        /** Log tag for download timing lines. */
        private const val PERF = "YagiPerf"
    }

    private suspend fun loop() {
        // Pauses while the app is in the background.
        if (!awake.value) awake.first { it }
        while (true) {
            val now = clock()
            val next = nextAt(now)
            if (next != null && next <= now) {
                attemptIfDue()
            } else {
                // Sleep until the next attempt or a poke, at least a second and at most MAX_SLEEP.
                withTimeoutOrNull(((next ?: Long.MAX_VALUE) - now).coerceIn(1000L, MAX_SLEEP)) { poke.receive() }
            }
            // Checked after every pass, so a backgrounded app stops fetching and scheduling until
            // it returns.
            if (!awake.value) awake.first { it }
        }
    }

    /** Run one attempt, serialized with any other attempt. */
    suspend fun attempt(): GuideOutcome? = running.withLock { attemptLocked() }

    /**
     * The loop's attempt. Another attempt may have run while I waited for this lock, so the
     * schedule is reloaded and checked again after taking it.
     */
    private suspend fun attemptIfDue() = running.withLock {
        reload()
        val now = clock()
        val next = nextAt(now)
        if (next != null && next <= now) attemptLocked()
    }

    // Picks up a schedule saved elsewhere since it was last read.
    private fun reload() {
        // Another instance may have saved the schedule while this one waited for the shared lock.
        val fresh = GuideSchedule.decode(prefs.getString(SCHEDULE, null))
        if (fresh != state) {
            state = fresh
            // Status is republished only on a real change to avoid redundant emissions.
            _status.value = statusOf(fresh)
        }
    }

    private suspend fun attemptLocked() = withContext(Dispatchers.IO) {
        // The guard may have paused fetching; remember until when and skip this attempt.
        try {
            ProviderGuard.check()
        } catch (paused: ProviderGuard.Paused) {
            guardUntil = paused.until
            // Skipped attempts save no schedule state; nextAt waits on guardUntil instead.
            return@withContext null
        }
        val now = clock()
        val started = System.nanoTime()
        var built: GuideIndex.Built? = null
        val outcome = try {
            download(now) { built = it }
        } catch (e: CancellationException) {
            // Cancellation must propagate.
            throw e
        } catch (e: Exception) {
            // Class name only, so no message details end up in the log.
            YagiLog.i(PERF, "guide download failed: ${e.javaClass.simpleName}")
            GuideOutcome.FAILED
        } finally {
            // Runs on success, failure and cancellation alike, so a partial build never survives
            // into the next attempt.
            staging().deleteRecursively()      // the index copy is the only one worth keeping
        }
        val ms = (System.nanoTime() - started) / 1_000_000
        // End of the new index in epoch millis, or the previous one when nothing was built.
        val indexEnds = built?.let { it.ends * 1000 } ?: state.indexEnds
        // The local date comes from the current zone, so the same instant can count as a different
        // day after a zone change.
        save(GuideSchedule.after(state, outcome, now, Instant.ofEpochMilli(now).atZone(zone()).toLocalDate().toEpochDay(), indexEnds))
        // Only a usable index clears the urgent request; failures keep retrying under the wantNow
        // schedule.
        if (outcome == GuideOutcome.NEW_INDEX || outcome == GuideOutcome.UNCHANGED) wantedNow = false
        YagiLog.i(PERF, "guide download: $outcome in $ms ms${built?.let { " ($it)" }.orEmpty()}")
        if (outcome == GuideOutcome.NEW_INDEX) built?.let(onIndex)
        outcome
    }

    private fun download(now: Long, onBuilt: (GuideIndex.Built) -> Unit): GuideOutcome {
        val cached = hasIndex()
        // Validators are sent only while an index file exists; without one a 304 would leave
        // nothing to serve.
        val etag = if (cached) prefs.getString(ETAG, null) else null
        val modified = if (cached) prefs.getString(MODIFIED, null) else null

        return source.fetch(etag, modified).use { resp ->
            // Let the guard see every response code before anything branches on it.
            val status = try {
                ProviderGuard.record(resp.code)
                resp.code
            } catch (paused: ProviderGuard.Paused) {
                // A guard pause on this response maps to a refusal by its own code; any code other
                // than 403 is reported as a 429 refusal.
                return@use if (resp.code == 403) GuideOutcome.REFUSED_403 else GuideOutcome.REFUSED_429
            }
            when (status) {
                // A 304 without a cached index cannot be used, so it counts as a failure rather
                // than unchanged.
                304 -> if (cached) GuideOutcome.UNCHANGED else GuideOutcome.FAILED
                200 -> {
                    val body = resp.body ?: return@use GuideOutcome.FAILED
                    // Hash the bytes as they leave the connection, without rebuffering a multi-MB file in RAM.
                    val sha = MessageDigest.getInstance("SHA-256")
                    val stage = staging().apply { deleteRecursively(); mkdirs() }

                    val built = GuideIndex.build(
                        Hashing(body, sha), stage, shift = resp.shiftSeconds,
                        now = now / 1000, wanted = wanted,
                    )
                    // Runs before the outcome is decided, so the built result is also logged when
                    // the build ends as failed or too big.
                    onBuilt(built)              // before the early returns below, so its counters show up in the log
                    val digest = sha.digest().joinToString("") { "%02x".format(it) }

                    val outcome = when (built.status) {
                        GuideIndex.Status.WRITTEN ->
                            if (cached && digest == prefs.getString(HASH, null)) GuideOutcome.UNCHANGED
                            else GuideOutcome.NEW_INDEX
                        GuideIndex.Status.NO_GUIDE -> GuideOutcome.NO_GUIDE
                        GuideIndex.Status.TOO_BIG -> GuideOutcome.TOO_BIG
                        // These mean the last index is still good and this build is incomplete.
                        GuideIndex.Status.CUT_OFF, GuideIndex.Status.TOO_SLOW,
                        GuideIndex.Status.NO_SPACE -> GuideOutcome.FAILED
                    }

                    // Swap only on a real change; the old index and validators survive everything else.
                    // The rename must succeed before the new hash is stored.
                    if (outcome == GuideOutcome.NEW_INDEX) {
                        val target = GuideIndex.file(dir)
                        target.parentFile?.mkdirs()
                        // The index was built inside staging, which the finally block deletes; if
                        // this rename fails the new index is lost and the old hash stays, so the
                        // next 200 is treated as a change again.
                        if (!GuideIndex.file(stage).renameTo(target)) return@use GuideOutcome.FAILED
                        // Stored only after the rename, so a stored hash always matches the index
                        // on disk.
                        prefs.edit().putString(HASH, digest).apply()
                    }
                    if (outcome == GuideOutcome.NEW_INDEX || outcome == GuideOutcome.UNCHANGED) {
                        // Validators are refreshed only when the index on disk matches this
                        // response, so a later 304 never vouches for a failed or partial build.
                        prefs.edit().putString(ETAG, resp.etag).putString(MODIFIED, resp.modified).apply()
                    }
                    outcome
                }
                401, 404, 410 -> GuideOutcome.NO_GUIDE   // no key, no guide, or permanently gone
                else -> GuideOutcome.FAILED              // anything else
            }
        }
    }

    private fun staging(): File = File(dir, "guide/staging")

    private fun save(s: GuideState) {
        state = s
        // apply writes asynchronously; the in-memory state is set first so this instance sees it
        // immediately.
        prefs.edit().putString(SCHEDULE, GuideSchedule.encode(s)).apply()
        _status.value = statusOf(s)
    }

    private fun statusOf(s: GuideState) = when {
        // An index on disk always reports ready, regardless of the off or no-guide flags.
        hasIndex() -> GuideStatus.READY
        GuideSchedule.isOff(s, clock()) -> GuideStatus.OFF
        s.noGuide -> GuideStatus.NONE
        else -> GuideStatus.WAITING
    }

    /** Feeds every byte read into the digest, so the guide is never held in memory. */
    private class Hashing(input: InputStream, private val sha: MessageDigest) :
        FilterInputStream(input) {
        /**
         * A return of -1 marks end of stream and adds nothing to the digest.
         */
        override fun read(): Int = super.read().also { if (it >= 0) sha.update(it.toByte()) }
        override fun read(b: ByteArray, off: Int, len: Int): Int =
            super.read(b, off, len).also { if (it > 0) sha.update(b, off, it) }
        /**
         * Marking and reset would replay bytes into the digest a second time, so mark is refused
         * and the hash always covers each byte once.
         */
        override fun markSupported() = false
    }
}
