package com.taldeno.gameday

/** A live group: its id, country, title, tags and count. */
data class LiveGroup(
    val id: String,
    val country: String,
    val title: String,
    val tags: String,
    val count: Int,
)
