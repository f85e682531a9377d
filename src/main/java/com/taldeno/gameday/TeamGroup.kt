package com.taldeno.gameday

import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.Team

/** A titled page of teams for one league in the team-pick UI. */
data class TeamGroup(
    val league: League,
    val title: String,
    val teams: List<Team>,
)
