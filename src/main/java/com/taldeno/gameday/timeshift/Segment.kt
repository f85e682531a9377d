package com.taldeno.gameday.timeshift

/*
 * One stretch of the ring and the byte range it occupies.
 */
class Segment(val id: Int, val start: Long, val needsHeader: Boolean) {
    /*
     * Last byte+1; -1 while open.
     */
    var end: Long = -1
    val open: Boolean get() = end < 0
    var endedBy: SegmentEnd? = null
    var error: Exception? = null
    /*
     * PTS of the segment's first key frame; null while its gop has not been seen.
     */
    var base: Long? = null
    /*
     * Latest PTS written into this segment.
     */
    var headPts: Long? = null
    /*
     * When the head frame arrived; behind figures count on from it.
     */
    var headArrivalMs: Long = 0L
    var header: ByteArray? = null
    var allowNonIdr: Boolean? = null
    var inPlaylist: Boolean = false
    /**
     * Set only by eviction; the segment stays listed until it is forgotten.
     */
    var evicted: Boolean = false
}
