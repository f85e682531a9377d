package com.taldeno.gameday.vod

import com.taldeno.gameday.data.Playback
import com.taldeno.gameday.data.ProviderGuard
import com.taldeno.gameday.data.StreamGate
import com.taldeno.gameday.diag.YagiLog

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Reads a file's audio and subtitle tracks by requesting bytes, and remembers the
 * answer so each file is read once.
 *
 * A read is made only when the stream line is free: it waits for the player to have
 * been quiet a while, takes the line through the [StreamGate], and hangs up at once
 * if playback wants the line back.
 */
class TrackProber(
    private val store: TrackProbeStore,
    private val source: RangeSource,
    private val gate: StreamGate = StreamGate.shared,
    private val now: () -> Long = System::currentTimeMillis,
    private val streamStarted: () -> Long = { Playback.lastStart },
    private val paused: () -> Boolean = { runCatching { ProviderGuard.check() }.isFailure },
    private val refused: (Int) -> Unit = { runCatching { ProviderGuard.record(it) } },
    private val log: (String) -> Unit = { YagiLog.i("YagiPlay", it) },
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    private val clash: ProbeClash = ProbeClash.shared,
) {
    private val lock = Mutex()
    private val failed = ConcurrentHashMap<String, Long>()
    @Volatile private var stoppedUntil = 0L
    // Starts far in the past so the first request needs no spacing, and halved so adding
    // SPACING_MS can't overflow.
    @Volatile private var lastRequest = Long.MIN_VALUE / 2

    /** Bumped as reads finish, so the list knows to pick the new copy up. */
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version

    /** The one in hand, so the list can mark a row while it works. */
    private val _reading = MutableStateFlow<String?>(null)
    val reading: StateFlow<String?> = _reading

    /** How many reads have been made. */
    @Volatile var requests = 0
        private set

    suspend fun warm() {
        if (store.loaded) return
        withContext(Dispatchers.IO) { store.load() }
        // Bumped after loading so the list picks up the stored answers.
        _version.value++
    }

    /** Instant. Null if unknown. */
    fun cached(key: String): FileTracks? = store.get(key)

    /** Paused by the provider guard, backing off after a refusal, or probing switched off. */
    fun stopped(): Boolean =
        paused() || now() < stoppedUntil || clash.probingOff

    /**
     * Reads one file and remembers the answer, or null if it can't be now.
     */
    suspend fun probe(
        key: String,
        ext: String?,
        url: () -> String,
    ): FileTracks? {
        warm()
        store.get(key)?.let { return it }
        // A container that never carries anything to choose between isn't probed at
        // all.
        if (TrackProbe.skips(ext)) {
            val none = FileTracks.unknown(ext!!.lowercase().trim('.'))
            done(key, none, bytes = 0, made = 0, ms = 0)
            return none
        }
        if (stopped()) return null
        // A file that failed is left alone for RETRY_MS, ten minutes, before it is tried again.
        if (failed[key]?.let { now() - it < RETRY_MS } == true) return null
        // One at a time. Re-checked inside the lock, because another caller may have
        // read this file while this one waited.
        return lock.withLock {
            store.get(key)?.let { return it }
            _reading.value = key
            try {
                read(key, url)
            } finally {
                _reading.value = null
            }
        }
    }

    /**
     * A provider lookup the reads depend on (a film's container, a show's episodes), made
     * under the same spacing as a read: one at a time, a second after the last, once the
     * player has been quiet. Null when reading is stopped or the player never went quiet.
     */
    suspend fun <T> spaced(block: suspend () -> T): T? = lock.withLock {
        val giveUp = now() + GIVE_UP_MS
        while (true) {
            if (stopped() || now() > giveUp) return null
            val wait = maxOf(lastRequest + SPACING_MS, maxOf(gate.lastPlayerUse, streamStarted()) + QUIET_MS) - now()
            if (wait <= 0) break
            sleep(wait.coerceAtMost(POLL_MS))
        }
        lastRequest = now()
        block()
    }

    private suspend fun read(key: String, url: () -> String): FileTracks? {
        val parts = Chunks()
        val started = now()
        // Starts with the first 512 KB; never more than 2 MB in all.
        var next: Probe? = Probe.Need(0L, 524_288L, 524_288L)
        var length: Long? = null
        var made = 0
        while (next is Probe.Need) {
            // Example: after 524_288 bytes are held, 1_572_864 remain.
            val room = 2_097_152L - parts.size
            if (made >= MAX_REQUESTS || room < next.min) {
                // The request or byte cap is reached, so parse what has been read as a truncated
                // file.
                next = TrackProbe.read(parts, length, settle = true)
                break
            }
            val from = next.offset
            // The loop's guard means room is at least next.min here, so coerceAtLeast never pushes
            // the ask past the 2 MB cap. First pass: min(524_288, 2_097_152) gives 524_288.
            val ask = min(next.want, room).coerceAtLeast(next.min)
            val part = request(key, url(), from, ask) ?: return null
            made++
            // Asked for a later part and got the whole file, or nothing: go with
            // what has been read so far.
            if ((from > 0 && !part.ranged) || part.bytes.isEmpty()) {
                next = TrackProbe.read(parts, length, settle = true)
                break
            }
            length = length ?: part.fileSize
            parts.add(from, part.bytes)
            next = TrackProbe.read(parts, length)
        }
        // The loop leaves only once next is no longer Need; this cast takes that result as Done.
        val tracks = (next as Probe.Done).tracks
        done(key, tracks, parts.size, made, now() - started)
        return tracks
    }

    private fun done(key: String, result: FileTracks, bytes: Long, made: Int, ms: Long) {
        // Stored before the version is bumped, so a list reacting to the bump finds the new copy.
        store.put(key, result)
        _version.value++
        log("VOD PROBE $key ${bytes / 1024} KB in $made request${if (made == 1) "" else "s"}, $ms ms: ${TrackSummary.log(result)}")
    }

    /**
     * One read, or null. Holds out while the stream is running and for a breath
     * after it, so nothing here can fight the thing being watched.
     */
    private suspend fun request(key: String, url: String, from: Long, length: Long): RangeReply? {
        val giveUp = now() + GIVE_UP_MS
        while (true) {
            if (stopped()) return null
            val quietSince = maxOf(gate.lastPlayerUse, streamStarted()) + QUIET_MS
            // Wait until both a second has passed since the last read and the player has been
            // quiet five seconds. With lastPlayerUse 10_000, streamStarted 8_000 and lastRequest
            // 14_500, reading may start at 15_500.
            val wait = maxOf(lastRequest + SPACING_MS, quietSince) - now()
            // The deadline is checked on every loop, so waiting for the line or for quiet ends
            // after GIVE_UP_MS at most.
            if (now() > giveUp) {
                // Not a refusal, so not remembered.
                log("VOD PROBE $key skipped: the stream connection wasn't free")
                return null
            }
            if (wait > 0) {
                sleep(wait.coerceAtMost(POLL_MS))
                continue
            }

            // Checked AND taken in one move, so two callers can't both find the line
            // free and both open it.
            val line = Line()
            if (!gate.tryAcquire(line)) {
                sleep(POLL_MS)
                continue
            }
            // Set when the read starts, so SPACING_MS is measured from one start to the next.
            lastRequest = now()
            requests++
            clash.probeOpened()
            val reply = try {
                coroutineScope {
                    val read = async(Dispatchers.IO) {
                        source.read(url, from, length) { line.opened(it) }
                    }
                    try {
                        read.await()
                    } catch (e: CancellationException) {
                        // Cancelled: close the connection along with it.
                        line.hangUp()
                        throw e
                    }
                }
            } catch (e: Exception) {
                // Cancellation of the caller must propagate and is never counted as a failure of
                // this file.
                if (e is CancellationException) throw e
                // Cut by playback is not remembered as a failure.
                if (!line.hungUp) failed[key] = now()
                log("VOD PROBE $key ${if (line.hungUp) "gave way to playback" else "failed (${e.javaClass.simpleName})"}")
                return null
            } finally {
                clash.probeClosed()
                gate.release(line)
            }

            when {
                // A refusal stops reading for every file for 30 minutes, not just this one, and
                // the guard is told.
                reply.code == 403 || reply.code == 429 -> {
                    stoppedUntil = now() + REFUSED_PAUSE_MS
                    refused(reply.code)
                    log("VOD PROBE stopped: the provider refused a read (${reply.code})")
                    return null
                }
                reply.code in IN_USE_CODES -> {
                    // In-use statuses pause all reads for five minutes but don't mark the file as
                    // failed.
                    stoppedUntil = now() + IN_USE_PAUSE_MS
                    log("VOD PROBE paused: the account's connection is in use (${reply.code})")
                    return null
                }
                reply.code !in 200..299 -> {
                    failed[key] = now()
                    log("VOD PROBE $key failed (HTTP ${reply.code})")
                    return null
                }
            }
            return reply
        }
    }

    /**
     * One open connection, which the gate can hang up when playback needs the line.
     */
    internal class Line : StreamGate.Line {
        /**
         * Written on the IO thread and read by whoever hangs up, so it is volatile.
         */
        @Volatile private var close: (() -> Unit)? = null
        @Volatile var hungUp = false
            private set

        fun opened(hangUp: () -> Unit) {
            close = hangUp
            // A hang-up that came while this was connecting would otherwise cut nothing.
            if (hungUp) hangUp()
        }

        override fun hangUp() {
            hungUp = true
            // Failures while closing are swallowed so a hang-up never throws into the gate.
            close?.let { runCatching { it() } }
        }
    }

    companion object {
        const val RETRY_MS = 10 * 60_000L
        const val POLL_MS = 1_000L
        const val SPACING_MS = 1_000L
        const val QUIET_MS = 5_000L
        const val MAX_REQUESTS = 4

        /** Reading stops this long for a provider refusal. */
        const val REFUSED_PAUSE_MS = 30 * 60_000L

        /** Reading stops this long when the account's connection is in use. */
        const val IN_USE_PAUSE_MS = 5 * 60_000L

        /** How long to wait for a free line to read a file. */
        const val GIVE_UP_MS = 2 * 60_000L

        /** The statuses that mean the account's connections are in use rather than it being refused. */
        val IN_USE_CODES = setOf(458, 460, 509)
    }
}
