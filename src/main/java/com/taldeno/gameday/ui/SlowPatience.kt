package com.taldeno.gameday.ui

import android.os.SystemClock
import kotlin.collections.ArrayDeque

/**
 * Whether slow readings have stood long enough to act on.
 *
 * A slow verdict is confirmed once [NEEDED] slow ticks, each at least [APART_MS] after the
 * previous counted one, lie within [WINDOW_MS]. FINE and STALLED verdicts clear the record, and a
 * SLOW verdict with at least [GOOD_MS] played starts the count over.
 */
class SlowPatience(private val clock: () -> Long = { SystemClock.uptimeMillis() }) {

    private val slow = ArrayDeque<Long>()
    val count: Int get() = slow.size

    /**
     * Records this tick and answers whether the evidence has now stood long enough to act on.
     */
    fun confirmed(v: RateVerdict, playedMs: Long): Boolean {
        val now = clock()
        // Old ticks are pruned before the verdict is applied, so a tick more than WINDOW_MS old
        // never helps confirm.
        while (slow.isNotEmpty() && now - slow.first() > WINDOW_MS) slow.removeFirst()

        when (v.kind) {
            RateVerdict.Kind.FINE, RateVerdict.Kind.STALLED -> slow.clear()
            // UNKNOWN keeps the record as it is: it neither adds nor clears.
            RateVerdict.Kind.UNKNOWN -> { }
            RateVerdict.Kind.SLOW -> {
                // Clearing first and then adding means a slow tick after 30 s of play counts as 1,
                // not 0.
                if (playedMs >= GOOD_MS) slow.clear()
                // Only ticks at least APART_MS after the last counted one count.
                if (slow.isEmpty() || now - slow.last() >= APART_MS) slow.addLast(now)
            }
        }
        // The current verdict must itself be slow; a full record with a FINE or UNKNOWN tick does
        // not confirm.
        return v.slow && slow.size >= NEEDED
    }

    /**
     * Called when the stream changes hands: keeps only the most recent slow tick.
     */
    fun handOver() {
        // One tick survives a handover, so the new stream needs only two more spaced slow ticks to
        // confirm.
        while (slow.size > 1) slow.removeFirst()
    }

    fun reset() = slow.clear()

    companion object {
        /** Slow ticks needed to confirm. */
        const val NEEDED = 3

        /** Minimum gap between counted slow ticks. */
        const val APART_MS = 10_000L

        /** Played time at which a slow tick starts the count over. */
        const val GOOD_MS = 30_000L

        /** Slow ticks older than this are dropped. */
        const val WINDOW_MS = 180_000L
    }
}
