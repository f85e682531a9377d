package com.taldeno.gameday.walls

import com.taldeno.gameday.match.League
import kotlinx.serialization.Serializable

/**
 * One look at a league's scoreboard for [day] (ISO date): the first kickoff found in epoch ms,
 * or null for none, and how many games; [at] is when it was looked.
 */
@Serializable
data class MatchdayProbe(
    val league: League,
    val day: String,
    val start: Long?,
    val games: Int,
    val at: Long,
)
