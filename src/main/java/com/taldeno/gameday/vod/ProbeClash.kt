package com.taldeno.gameday.vod

import com.taldeno.gameday.diag.YagiLog
import java.util.concurrent.atomic.AtomicInteger

/**
 * The probe-clash guard, process-shared through [shared]. Two session facts:
 *
 *  - [nearProbe] — a parallel probe is in flight OR closed within [WINDOW_MS].
 *  - [probingOff] — once a clash was seen, no further version probe for the session.
 */
class ProbeClash(
    private val now: () -> Long = System::currentTimeMillis,
    private val log: (String) -> Unit = { YagiLog.i("YagiPlay", it) },
) {
    private val open = AtomicInteger(0)
    // Half of Long.MIN_VALUE keeps now() - lastClosed from overflowing, so before any close
    // nearProbe depends on open alone.
    @Volatile private var lastClosed = Long.MIN_VALUE / 2

    @Volatile var probingOff = false
        private set

    /** A parallel probe opened: any DataSource opening must know. */
    fun probeOpened() { open.incrementAndGet() }
    /** The probe closed: its pipe ends here. */
    fun probeClosed() { lastClosed = now(); open.updateAndGet { (it - 1).coerceAtLeast(0) } }
    /** A parallel probe is in flight or just closed: a clash would hit the version probe. */
    fun nearProbe() = open.get() > 0 || now() - lastClosed <= WINDOW_MS

    /**
     * The clash policy in one place: a connection-type failure near a probe is the clash;
     * the retry schedule is 3 s then 6 s. Returns the backoff in ms, or null = no retry left
     * (or no clash). Any clash turns probing off.
     */
    fun retryAfter(nearProbe: Boolean, failure: LoadFailure, tries: Int): Long? {
        // A non-connection failure, or one far from any probe, is not a clash: no retry is offered
        // here and probing stays on.
        if (!(nearProbe && failure.connectionType)) return null
        probingOff = true
        // With tries 0 → 3000 ms, 1 → 6000 ms, 2 or more → null (retries spent); probing is
        // already off either way.
        val after = BACKOFF_MS.getOrNull(tries)
        log("VOD PROBE CLASH ${failure.describe()}: ${
            after?.let { "trying again in ${it / 1000} s (${tries + 1} of ${BACKOFF_MS.size})" } ?: "retries spent"
        }; no more version probes this session")
        return after
    }

    companion object {
        const val WINDOW_MS = 10_000L
        val BACKOFF_MS = listOf(3_000L, 6_000L)
        /** The process-wide instance. */
        val shared = ProbeClash()
    }
}
