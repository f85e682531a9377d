package com.taldeno.gameday.ui

import com.taldeno.gameday.diag.YagiLog

/**
 * The slow-link state of the current fetch: its format rate, the meter
 * that judges it, and the patience that confirms slow verdicts.
 */
internal class RateWatch {
    /** The current fetch's advertised rate, passed to the meter as a fallback. */
    var formatKbps: Long? = null
        internal set

    /** Media time played since the last judgement; cleared by [tooSlow]. */
    var playedMs: Long = 0
        internal set

    /** The judge for the current fetch. */
    var meter = RateMeter()
        internal set

    /** Decides when slow verdicts are confirmed. */
    val patience = SlowPatience()

    /**
     * Judges the fetch and lets [patience] confirm it. Returns the verdict
     * when confirmed, else null; [next] describes the action taken and is
     * only asked for when confirmed.
     */
    fun tooSlow(label: String, next: () -> String): RateVerdict? {
        // The verdict is taken even when patience will not confirm it, so every call logs one
        // line.
        val verdict = meter.verdict(formatKbps)
        val confirmed = patience.confirmed(verdict, playedMs)
        // Played time is cleared on every judgement, confirmed or not, so patience sees only time
        // since the last call.
        playedMs = 0
        val consequence = if (confirmed) {
            next()
        } else if (verdict.slow) {
            "reconnecting first (slow ${patience.count} of 3)"
        } else {
            "as usual"
        }
        YagiLog.i("YagiPlay", verdictLog(verdict, consequence) + "  " + label)
        return if (confirmed) verdict else null
    }

    /** The verdict alone, without touching patience. */
    fun peek(): RateVerdict = meter.verdict(formatKbps)

    /**
     * True when no window was measured and [SilentStreams] reports that
     * nothing arrived on [stream]. A measured window returns false at once.
     */
    fun silent(stream: String, label: String): Boolean {
        // Any window, even an UNKNOWN verdict's, means bytes or media were measured, so the stream
        // is not treated as silent and SilentStreams is not asked.
        if (meter.verdict(formatKbps).window != null) return false
        val neverSpoke = SilentStreams.shared.nothingArrived(stream)
        YagiLog.i(
            "YagiPlay",
            if (neverSpoke) {
                "SILENT nothing arrived on 3 loads of 2 or more streams in 3 min: stopped, the provider's card  $label"
            } else {
                "SILENT nothing arrived, as usual  $label"
            },
        )
        return neverSpoke
    }
}
