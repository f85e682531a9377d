package com.taldeno.gameday

import kotlin.math.max

/**
 * Trial bookkeeping. Server time plus the elapsed (monotonic) clock gives the true time at any
 * later moment in the same process: site time measured then + elapsed time since then, no matter
 * what the user does to the device clock in between.
 */
object Trial {
    const val DAYS = 7
    const val LENGTH_MS = DAYS * 24L * 60 * 60 * 1000
    const val DAY_MS = 24L * 60 * 60 * 1000
    // A saved start more than this far ahead of trusted time is reset to trusted time.
    const val FUTURE_SKEW_MS = 5L * 60 * 1000
    // Sanity floor: earlier saved starts are raised to it, and an earlier device clock never starts
    // a trial.
    const val CLOCK_FLOOR_MS = 1791633600000L

    // How far an untrusted clock may read before the start before the trial counts as over.
    const val CLOCK_SKEW_MS = 24L * 60 * 60 * 1000

    /**
     * A trial start. `verified` records whether it was anchored to server time; an unverified start
     * keeps the elapsed clock reading at which it was stamped, if known.
     */
    data class Start(val atMs: Long, val verified: Boolean, val stampedAtElapsed: Long? = null)

    /** A server time sample together with the elapsed and device clocks read at the same moment. */
    data class SiteTime(val serverMs: Long, val elapsedMs: Long, val deviceMs: Long) {
        /**
         * For example, a sample at elapsed 1000 with server 5000 gives 9000 at elapsed 5000.
         */
        fun nowAt(elapsedNow: Long): Long = serverMs + (elapsedNow - elapsedMs)
        val offsetMs: Long get() = deviceMs - serverMs
    }

    fun key(deviceId: String) = "trial_start_$deviceId"
    fun verifiedKey(deviceId: String) = "trial_verified_$deviceId"

    /**
     * Decides the trial start each boot. With a server time sample, the current trusted time is
     * derived from it on the elapsed clock; a saved start too far in the future is reset to it, so
     * the trial can never be lengthened by setting the clock ahead before the first save.
     */
    fun settle(saved: Start?, deviceNow: Long, site: SiteTime?, elapsedNow: Long): Start? {
        // Null when there is no sample, which makes the trusted branches below unreachable.
        val nowMs = site?.nowAt(elapsedNow)
        if (saved == null) return when {
            nowMs != null -> Start(nowMs, verified = true)
            // Without server time, start from a plausible device clock, unverified and stamped with
            // the elapsed clock so it can be re-anchored later.
            deviceNow >= CLOCK_FLOOR_MS -> Start(deviceNow, verified = false, stampedAtElapsed = elapsedNow)
            // Never create a trial from a device clock before the floor.
            else -> null
        }
        // Raising an early start to the floor keeps a rolled-back clock from yielding a start
        // before it, which could read as an expired or negative span.
        val quarantined = if (saved.atMs < CLOCK_FLOOR_MS) {
            saved.copy(atMs = CLOCK_FLOOR_MS)
        } else {
            saved
        }
        if (site == null || nowMs == null) return quarantined

        if (!quarantined.verified && quarantined.stampedAtElapsed != null) {
            // Re-anchor an unverified start to server time through its elapsed clock stamp.
            val inherited = site.nowAt(quarantined.stampedAtElapsed)
            // The stamp converts to server time by the same elapsed-clock offset as now, so a
            // start stamped before the sample lands earlier by that gap; it is still raised to the
            // floor.
            return Start(max(inherited, CLOCK_FLOOR_MS), verified = true)
        }

        // A start within five minutes ahead of trusted time is kept as is; only a larger lead is
        // cut back to now.
        if (quarantined.atMs > nowMs + FUTURE_SKEW_MS) return Start(nowMs, verified = true)
        return quarantined
    }

    fun daysLeft(startMs: Long?, nowMs: Long, trusted: Boolean = false): Int {
        if (startMs == null) return DAYS
        // An untrusted clock reading well before the start is treated as rolled back.
        if (!trusted && nowMs < startMs - CLOCK_SKEW_MS) return 0
        // A clock slightly before the start, within the skew, counts as zero elapsed, so the full
        // seven days show.
        val elapsed = max(0L, nowMs - startMs)
        val remainingMs = LENGTH_MS - elapsed
        // Rounds partial days up: 1 ms left gives 1, and exactly 6.5 days left gives 7.
        return if (remainingMs <= 0) 0 else ((remainingMs + DAY_MS - 1) / DAY_MS).toInt()
    }

    /** A server time outside [CLOCK_FLOOR_MS, fixed upper bound) is not a plausible anchor. */
    fun plausibleSiteTime(serverMs: Long): Boolean =
        serverMs >= CLOCK_FLOOR_MS && serverMs < 3368433600000L
}
