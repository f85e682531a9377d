/*
 * One serializable tennis side: its name, country, per-set scores and whether it serves.
 */
package com.taldeno.gameday.sports.tennis

import kotlinx.serialization.Serializable

@Serializable
data class CourtSide(
    val name: String,
    val country: String = "",
    val sets: List<Int> = emptyList(),
    val serving: Boolean = false,
)
