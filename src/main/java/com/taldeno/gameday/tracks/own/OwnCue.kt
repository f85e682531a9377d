package com.taldeno.gameday.tracks.own

/** One timed line of text; start and end are in milliseconds. */
data class OwnCue(val startMs: Long, val endMs: Long, val text: String)
