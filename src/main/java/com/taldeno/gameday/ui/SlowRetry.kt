package com.taldeno.gameday.ui

import com.taldeno.gameday.diag.YagiLog

/**
 * Retry schedule for a stream that was given up on: while [Phase.WAITING], a try is due every
 * [INTERVAL_MS]; a try that recovers stops the retry and puts it on probation for [PROBATION_MS].
 */
data class SlowRetry(
    val phase: Phase = Phase.OFF,
    val tries: Int = 0,
    val nextAt: Long = 0,
    /** When the current try began. */
    val triedAt: Long = 0,
    /** Until when a recovered try is on probation; 0 when it is not. */
    val probationUntil: Long = 0,
) {
    enum class Phase { OFF, WAITING, TRYING }

    /** Whether a retry is waiting or trying. */
    val active get() = phase != Phase.OFF

    val trying get() = phase == Phase.TRYING

    /** Whether a recovered try is still on probation at [now]. */
    fun onProbation(now: Long) = phase == Phase.OFF && probationUntil > now

    /**
     * Called when playback gives up. A drop while on probation waits out the rest of the interval
     * since the last try and keeps the try count; otherwise the schedule starts over.
     */
    fun gaveUp(now: Long, label: String): SlowRetry {
        if (onProbation(now)) {
            // The next try comes 60 s after the last try began, or at once if that time has
            // passed; e.g. a try at 100 s that drops at 130 s waits until 160 s.
            val next = maxOf(triedAt + INTERVAL_MS, now)
            YagiLog.i("YagiPlay", "RETRY dropped again within 2 min of coming back: stopped, next try in ${(next - now) / 1000} s  $label")
            // tries and triedAt carry over, so streamFor moves on to the next candidate instead of
            // repeating the first.
            return SlowRetry(Phase.WAITING, tries, nextAt = next, triedAt = triedAt)
        }
        YagiLog.i("YagiPlay", "RETRY gave up: stopped, trying again every 60 s  $label")
        // A fresh schedule resets tries to 0 and waits a full interval before the first try.
        return SlowRetry(Phase.WAITING, nextAt = now + INTERVAL_MS)
    }

    /** Starts a try at once when one is waiting; null otherwise. */
    fun tryNow(now: Long, label: String): SlowRetry? {
        if (phase != Phase.WAITING) return null
        // A manual try skips the wait but counts as a try and sets nextAt a full interval ahead.
        return start(now, label, "OK pressed")
    }

    /** Time until the next try, never negative, or null when no try is waiting. */
    fun dueIn(now: Long): Long? =
        if (phase == Phase.WAITING) (nextAt - now).coerceAtLeast(0) else null

    /** Starts a try once the waiting interval is up; null otherwise. */
    fun attempt(now: Long, label: String): SlowRetry? {
        if (phase != Phase.WAITING || now < nextAt) return null
        return start(now, label, "the minute is up")
    }

    private fun start(now: Long, label: String, why: String): SlowRetry {
        YagiLog.i("YagiPlay", "RETRY try ${tries + 1} ($why)  $label")
        // triedAt is the start of this try; failed and gaveUp measure the next interval from it.
        return SlowRetry(Phase.TRYING, tries + 1, nextAt = now + INTERVAL_MS, triedAt = now)
    }

    /**
     * A failed try waits again, until at least [INTERVAL_MS] after it began.
     */
    fun failed(now: Long, label: String, why: String): SlowRetry {
        // Outside TRYING a late failure report is ignored and the state is returned unchanged.
        if (phase != Phase.TRYING) return this
        // Same rule as after a drop on probation: at least INTERVAL_MS from when this try began,
        // never in the past.
        val next = maxOf(triedAt + INTERVAL_MS, now)
        YagiLog.i("YagiPlay", "RETRY try $tries failed ($why), next in ${(next - now) / 1000} s  $label")
        return copy(phase = Phase.WAITING, nextAt = next)
    }

    /**
     * A try that held: the retry stops and the stream is on probation for [PROBATION_MS].
     */
    fun recovered(now: Long, label: String): SlowRetry {
        if (phase != Phase.TRYING) return this
        YagiLog.i("YagiPlay", "RECOVERED after giving up, on slow try $tries (playing ${(now - triedAt) / 1000} s after it began), on probation for 2 min  $label")
        // OFF with probationUntil set marks probation; tries and triedAt are kept so a drop in
        // this window can resume the schedule.
        return SlowRetry(Phase.OFF, tries, triedAt = triedAt, probationUntil = now + PROBATION_MS)
    }

    /** Ends probation once it has run out. */
    fun probationOver(now: Long, label: String): SlowRetry =
        if (phase == Phase.OFF && probationUntil != 0L && now >= probationUntil) {
            YagiLog.i("YagiPlay", "RETRY probation over: playing 2 min, reconnects as usual again  $label")
            SlowRetry()
        } else this

    fun off(label: String, why: String): SlowRetry {
        // Only an active retry is logged; leaving probation this way is silent, but probation is
        // still cleared.
        if (phase != Phase.OFF) YagiLog.i("YagiPlay", "RETRY off ($why)  $label")
        return SlowRetry()
    }

    /** The candidate for the current try, round-robin by try count. */
    fun streamFor(candidates: List<Int>) = candidates[(tries - 1).coerceAtLeast(0) % candidates.size]

    companion object {
        const val INTERVAL_MS = 60_000L
        /**
         * Two minutes; the log messages in this class state the same 60 s and 2 min figures as
         * text.
         */
        const val PROBATION_MS = 2 * 60_000L
    }
}
