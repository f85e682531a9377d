package com.taldeno.gameday.remote

/**
 * What the TV is playing right now, as the phone remote sees it.
 * [key] identifies the stream, [replaying] tells whether it is a replay, and [feed] is an
 * optional feed id.
 */
data class NowPlaying(
    val key: String,
    val replaying: Boolean = false,
    val feed: Long? = null,
)
