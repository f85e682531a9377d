package com.taldeno.gameday.ui

/**
 * Slow-link judgement (see [RateVerdict]): rates are read from the normal
 * playback samples over a window that keeps moving.
 */
internal class RateMeter {
    // Startup ends at the first sample that moves bytes or buffered media.
    private var started = false
    private var last: RateSample? = null
    /**
     * Accumulates accepted parts until WINDOW_MS of wall time; reset after each returned window.
     */
    private var open = Part(0, 0, 0, 0)
    /**
     * Retained history for verdict(); trimmed in add() to about VERDICT_MS.
     */
    private val parts = ArrayDeque<Part>()

    /**
     * Feed one sample; returns a window each time a measurement completes.
     * [formatKbps] is the format's advertised rate, a fallback for windows
     * that gained no media time.
     */
    fun add(sample: RateSample, formatKbps: Long? = null): RateWindow? {
        // The previous sample is replaced before any check, so a rejected pair still sets the
        // baseline for the next one; the first sample only sets it.
        val prev = last
        last = sample
        if (prev == null) return null
        val dt = sample.at - prev.at
        val dBytes = sample.bytes - prev.bytes
        val dBuffered = sample.bufferedMs - prev.bufferedMs
        // Only pairs where both samples are loading are measured.
        if (!prev.loading || !sample.loading) return null
        // Skip empty or too long steps and any decrease.
        if (dt <= 0 || dt > MAX_GAP_MS || dBytes < 0 || dBuffered < 0) return null
        // Media-time gains beyond MAX_SPEEDUP times the wall time are dropped.
        if (dBuffered > MAX_SPEEDUP * dt) return null
        // Idle startup samples are not banked; startup ends at the first
        // sample that moves anything.
        if (!started) {
            if (dBytes == 0L && dBuffered == 0L) return null
            started = true
        }
        // Buffering time is the whole step when the newer sample is buffering, else zero.
        val part = Part(dt, dBytes, dBuffered, if (sample.buffering) dt else 0L)
        parts.addLast(part)
        // Keep about VERDICT_MS of history, always at least the newest part.
        var span = parts.sumOf { it.ms }
        // Drops the oldest part only while the rest still covers VERDICT_MS, so span stays at
        // least VERDICT_MS once reached; e.g. parts of 5, 5, 5, 5, 5 s keep the last four (20 s).
        while (parts.size > 1 && span - parts.first().ms >= VERDICT_MS) {
            span -= parts.removeFirst().ms
        }
        open = Part(open.ms + dt, open.bytes + dBytes, open.mediaMs + dBuffered, open.bufferingMs + part.bufferingMs)
        // Open windows are counted separately from the retained parts, so windows never overlap;
        // 15 s of accepted steps yields one window.
        if (open.ms < WINDOW_MS) return null
        return window(open, formatKbps).also {
            open = Part(0, 0, 0, 0)
            // A window that saw a transfer is remembered as the latest
            // arriving rate.
            it.arrivingKbps?.let { arriving -> lastArrivingKbps = arriving }
        }
    }

    /**
     * Judgement over the currently retained parts: the overall window plus
     * its most recent half. [formatKbps] is the same optional fallback used
     * by [add].
     */
    fun verdict(formatKbps: Long? = null): RateVerdict {
        // No accepted part yet, so there is no window to report.
        if (parts.isEmpty()) return RateVerdict(RateVerdict.Kind.UNKNOWN, null)
        val overall = window(parts.sum(), formatKbps)
        val overallRatio = overall.ratio
        // A window shorter than WINDOW_MS, or one with no media time and no usable format rate,
        // gives no judgement.
        if (overall.ms < WINDOW_MS || overallRatio == null) {
            return RateVerdict(RateVerdict.Kind.UNKNOWN, overall)
        }
        var span = 0L
        // Takes newest parts until their span reaches half the overall span, so the recent half
        // may run slightly over half; with no ratio it falls back to the overall ratio.
        val recentRatio = parts.reversed().takeWhile {
            if (span < overall.ms / 2) {
                span += it.ms
                true
            } else {
                false
            }
        }.let { window(it.sum(), formatKbps) }.ratio ?: overallRatio
        // Nothing flowing in the tail is a stall.
        if (!flowing(formatKbps, overall)) return RateVerdict(RateVerdict.Kind.STALLED, overall)
        // Slow only when both the whole window and its recent half miss
        // SLOW_RATIO.
        val slow = overallRatio < SLOW_RATIO && recentRatio < SLOW_RATIO
        return RateVerdict(if (slow) RateVerdict.Kind.SLOW else RateVerdict.Kind.FINE, overall)
    }

    /**
     * Whether media time or enough bytes moved in the last FLOW_MS of the
     * retained parts.
     */
    private fun flowing(formatKbps: Long?, overall: RateWindow): Boolean {
        var span = 0L
        // Same newest-first walk as the recent half, over FLOW_MS instead.
        val tail = parts.reversed().takeWhile {
            if (span < FLOW_MS) {
                span += it.ms
                true
            } else {
                false
            }
        }
        val recent = window(tail.sum(), formatKbps)
        // A tail without a ratio counts as zero, so it flows only if bytes arrive at a tenth of
        // the needed rate.
        val recentRatio = recent.ratio ?: 0.0
        if (recentRatio >= FLOWING_RATIO) return true

        val recentArriving = recent.arrivingKbps
        val overallNeeded = overall.neededKbps
        return recentArriving != null &&
            overallNeeded != null &&
            recentArriving >= overallNeeded * FLOWING_RATIO
    }

    private class Part(val ms: Long, val bytes: Long, val mediaMs: Long, val bufferingMs: Long)

    private fun Iterable<Part>.sum(): Part = fold(Part(0, 0, 0, 0)) { acc, it ->
        Part(acc.ms + it.ms, acc.bytes + it.bytes, acc.mediaMs + it.mediaMs, acc.bufferingMs + it.bufferingMs)
    }

    private fun window(part: Part, formatKbps: Long?) =
        RateWindow(part.ms, part.bytes, part.mediaMs, part.bufferingMs, formatKbps)

    companion object {
        const val WINDOW_MS = 15_000L
        // History retained for the verdict.
        const val VERDICT_MS = 20_000L
        /** Maximum credible media-time gain per wall millisecond. */
        private const val MAX_SPEEDUP = 50
        // Larger gaps between samples are not measured.
        private const val MAX_GAP_MS = 5_000L
        const val FLOW_MS = 5_000L
        // Tail rates below this fraction count as stalled.
        const val FLOWING_RATIO = 0.1
        // Ratios below this are slow.
        const val SLOW_RATIO = 0.75

        /** The arriving kbps of the most recent completed window of any meter. */
        @Volatile
        var lastArrivingKbps: Long? = null
            internal set
    }
}
