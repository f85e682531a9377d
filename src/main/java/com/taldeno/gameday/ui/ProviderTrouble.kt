package com.taldeno.gameday.ui

import android.os.SystemClock

/**
 * The one idea behind every provider complaint in the app, written down
 * once:
 *
 * ONE fault is a channel — their feed for this one stream. Only when a
 * NEW stream faults within [WINDOW_MS] of another one did their SERVER
 * break.
 *
 * [answered] records a faulting stream; the same stream faulting again only
 * refreshes its time, and [played] starts the grading over.
 */
class ProviderTrouble(private val clock: () -> Long = { SystemClock.uptimeMillis() }) {

    enum class Verdict {
        /** This channel only. */
        CHANNEL,
        /** Two different streams broke inside the window — their server. */
        SERVER
    }

    /** stream-key → when it last faulted; entries older than the window are dropped */
    private val seen = LinkedHashMap<String, Long>()

    /**
     * A stream was answered with an error body instead of the stream.
     * Counts it, then judges from everything seen recently.
     */
    @Synchronized
    fun answered(stream: String): Verdict {
        // The default clock is monotonic, so wall-clock changes cannot stretch or shrink the
        // window; tests can pass their own.
        val now = clock()
        // Stale faults are pruned before counting. For example, faults at 0 and 300_001 ms leave
        // one entry, so the verdict is CHANNEL.
        seen.entries.removeAll { now - it.value > WINDOW_MS }
        seen.remove(stream)                   // the same stream again only refreshes its time
        seen[stream] = now
        // Two entries means two distinct stream keys faulted within the window.
        return if (seen.size >= 2) Verdict.SERVER else Verdict.CHANNEL
    }

    /** Playback actually got going somewhere — start the grading from scratch. */
    @Synchronized
    fun played() = seen.clear()

    companion object {
        /** how soon a second stream must fault for "their server" */
        const val WINDOW_MS = 5 * 60_000L
        // One tracker for the process, so every caller using it shares the same grading.
        val shared = ProviderTrouble()
    }
}
