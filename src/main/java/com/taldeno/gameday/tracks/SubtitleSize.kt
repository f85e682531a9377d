package com.taldeno.gameday.tracks

/** Subtitle text size: a display label and a scale factor. */
enum class SubtitleSize(val label: String, val scale: Float) {
    /**
     * Scales are relative to MEDIUM at 1, which leaves the text size unchanged.
     */
    SMALL("Small", 0.82f),
    MEDIUM("Medium", 1f),
    LARGE("Large", 1.28f),
    ;
}
