package com.taldeno.gameday.ui

import android.os.SystemClock

// Records when the board last switched, so motion can wait out a short settle beat.
object Zap {
    /**
     * settleMs uses the literal 300L, so keep it equal to this value.
     */
    const val SETTLE_MS = 300L

    // Uptime-based. Starts far in the past (without overflowing the arithmetic below),
    // so nothing is left to settle before the first switch.
    @Volatile var lastSwitchAt: Long = Long.MIN_VALUE / 2
        private set

    /**
     * For example, switched(1000) then settleNow() at uptime 1100 gives 200 ms left, and at 1400
     * or later it gives 0.
     */
    fun switched(at: Long = SystemClock.uptimeMillis()) {
        lastSwitchAt = at
    }

    // Settle time still remaining, clamped to 0..SETTLE_MS.
    fun settleMs(switchedAt: Long, now: Long): Long =
        (switchedAt + 300L - now).coerceIn(0L, 300L)

    /**
     * Both times come from uptimeMillis, so a change to the wall clock has no effect on the
     * result.
     */
    fun settleNow(): Long = settleMs(lastSwitchAt, SystemClock.uptimeMillis())
}
