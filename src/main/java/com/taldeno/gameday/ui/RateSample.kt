package com.taldeno.gameday.ui

/**
 * A playback reading: clock time, bytes and buffered media time in ms so
 * far, and two flags. Only pairs where both samples are [loading] are
 * measured; [buffering] marks time counted as buffering.
 */
data class RateSample(
    val at: Long,
    val bytes: Long,
    val bufferedMs: Long,
    val loading: Boolean,
    val buffering: Boolean,
)
