package com.taldeno.gameday.timeshift

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/** Presses arrive as a repeat burst, so they accumulate into one move instead of each chasing
 *  the player as it climbs. */
data class LocalCursor(val pendingBehind: Long? = null, val lastPressAt: Long = 0) {

    /** Each press restarts the gather window, so any gap under [GATHER_MS] keeps the burst
     *  alive. A landing short of [LIVE_MS] counts as live. */
    fun press(deltaMs: Long, behindNowMs: Long, oldestBehindMs: Long, uptime: Long): LocalCursor {
        // Later presses in a burst build on the pending target rather than the player's current
        // position, so a burst of presses adds up.
        val base = pendingBehind ?: behindNowMs
        val landing = base - deltaMs
        // Landings under LIVE_MS snap to live (0); others are capped at the oldest buffered point,
        // e.g. 8000 behind minus 10000 gives 0, and 20000 with oldest 15000 gives 15000.
        val landed = if (landing >= LIVE_MS) landing.coerceAtMost(oldestBehindMs.coerceAtLeast(0)) else 0L
        return LocalCursor(landed, uptime)
    }

    fun dueAt(): Long = lastPressAt + GATHER_MS

    /** behindNowMs decides whether a pending that resolves to live is a move at all. */
    fun commit(behindNowMs: Long): Pair<LocalCursor, LocalMove> {
        // With no pending press there is nothing to commit, and the cursor is returned unchanged.
        val pending = pendingBehind ?: return this to LocalMove.Stay
        val move = when {
            // Resolving to live while already within LIVE_MS of live is not a move.
            pending < LIVE_MS -> if (behindNowMs >= LIVE_MS) LocalMove.Live else LocalMove.Stay
            else -> LocalMove.Seek(pending)
        }
        // Committing always clears the pending press.
        return LocalCursor() to move
    }

    companion object {
        const val GATHER_MS = 300L
        const val LIVE_MS = 5_000L

        const val STEP_MS = 10_000L
        const val FAST_STEP_MS = 20_000L
        const val FASTEST_STEP_MS = 30_000L
        const val BIG_STEP_MS = 60_000L

        // longer holds take bigger steps
        fun stepFor(repeatCount: Int): Long = when {
            repeatCount < 6 -> STEP_MS
            repeatCount < 15 -> FAST_STEP_MS
            else -> FASTEST_STEP_MS
        }
    }
}
