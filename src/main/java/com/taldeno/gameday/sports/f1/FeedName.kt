package com.taldeno.gameday.sports.f1

/** The parts a feed's name breaks into. */
data class FeedName(
    val kind: FeedKind,
    val driver: String? = null,
    val team: String? = null,
    val code: String? = null,
    val language: String? = null,
    val backup: Boolean = false,
    val slot: Int? = null,
    val car: Int? = null,
)
