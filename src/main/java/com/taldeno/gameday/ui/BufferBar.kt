package com.taldeno.gameday.ui

/**
 * The watch screen's buffer timeline as fractions of the bar: the oldest
 * buffered moment sits at the left edge (0) and live at the right edge (1).
 * Pure geometry over millisecond inputs; [BufferTimeline] draws it.
 */
data class BufferBar(
    val oldestMs: Long, // deep end; the span is the time axis
    val playheadMs: Long, // rewound position behind live — the accent pin
    val gapsMs: List<Long> = emptyList(), // offsets behind live of gaps
    val goingToMs: Long? = null, // open ring: the pending target, if any
) {
    /**
     * Example: oldestMs 60000 and behindMs 15000 give 0.75. Results are clamped to 0..1, and an
     * oldestMs of zero or less puts every point at live (1).
     */
    fun at(behindMs: Long): Float =
        if (oldestMs > 0) (1f - behindMs.toFloat() / oldestMs).coerceIn(0f, 1f) else 1f

    val playhead: Float get() = at(playheadMs)
    val goingTo: Float? get() = goingToMs?.let { at(it) }

    /** Only gaps at least 1ms behind live and short of [oldestMs] are kept. */
    val gaps: List<Float> get() = gapsMs.filter { it in 1 until oldestMs }.map { at(it) }
}
