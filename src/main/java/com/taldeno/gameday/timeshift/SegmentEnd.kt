package com.taldeno.gameday.timeshift

/*
 * Why a segment closed.
 */
enum class SegmentEnd {
    /**
     * The segments in this enum are closed for one of four reasons.
     */
    SPLIT,
    FAILED,
    FULL,
    STOPPED,
}
