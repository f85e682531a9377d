package com.taldeno.gameday.timeshift

/*
 * A snapshot of a segment's current state.
 */
data class SegmentInfo(
    val id: Int,
    val base: Long?,
    val open: Boolean,
    val evicted: Boolean,
    val inPlaylist: Boolean,
    val endedBy: SegmentEnd?,
)
