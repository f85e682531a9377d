package com.taldeno.gameday.timeshift

/** A keyframe in the ring: [offset] is its byte offset, [pts] its timestamp, [seg] the segment it starts in, [arrivalMs] when it arrived. */
data class KeyEntry(val offset: Long, val pts: Long, val seg: Int, val arrivalMs: Long)
