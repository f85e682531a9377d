package com.taldeno.gameday.match

import kotlinx.serialization.Serializable

/** A side in a team game, as ESPN names it. Colours are hex without "#". */
@Serializable
data class Team(
    val id: String,
    val abbr: String,
    val display: String,
    val short: String,
    val nick: String,
    val location: String,
    val logo: String? = null,
    /** Poll rank, 1–25. */
    val rank: Int? = null,
    val record: String? = null,
    val color: String? = null,
    val altColor: String? = null,
)
