package com.taldeno.gameday.ui

/**
 * A measured window of fetch: wall ms, bytes and media ms gained, ms spent
 * buffering, and the optional format rate.
 */
data class RateWindow(
    val ms: Long,
    val bytes: Long,
    val mediaMs: Long,
    val bufferingMs: Long,
    val formatKbps: Long? = null,
) {
    /** Bytes arriving per wall time, in kbps. */
    val arrivingKbps: Long? get() = if (bytes > 0 && ms > 0) bytes * 8 / ms else null

    /**
     * Bytes per media time gained, in kbps; otherwise the format rate when
     * it is positive.
     */
    val neededKbps: Long? get() = when {
        // Integer division truncates; e.g. 150,000 bytes over 10,000 media ms gives 120 kbps.
        bytes > 0 && mediaMs > 0 -> bytes * 8 / mediaMs
        else -> formatKbps?.takeIf { it > 0 }
    }

    /**
     * Media time gained per wall time; with no media time, the arriving rate
     * over the positive format rate; null when not computable.
     */
    val ratio: Double? get() {
        if (ms <= 0) return null
        // Media time takes precedence; e.g. 12,000 ms gained in 15,000 ms gives 0.8, above
        // SLOW_RATIO.
        if (mediaMs > 0) return mediaMs.toDouble() / ms
        val arriving = arrivingKbps ?: return null
        val format = formatKbps?.takeIf { it > 0 } ?: return null
        return arriving.toDouble() / format
    }

    /**
     * A window without a ratio is never reported slow.
     */
    val slow: Boolean get() = ratio?.let { it < RateMeter.SLOW_RATIO } ?: false
}
