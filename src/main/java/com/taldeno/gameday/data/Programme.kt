package com.taldeno.gameday.data

/** One programme to show under a channel's name. */
data class Programme(val title: String, val start: Long, val stop: Long)
