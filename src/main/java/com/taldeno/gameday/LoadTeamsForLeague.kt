/*
 * Fetches one fixed league's team list from the model's espn source on each call.
 */
package com.taldeno.gameday

import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.Team

/** Teams for one league. */
class LoadTeamsForLeague(private val model: AppViewModel, private val league: League) {
    suspend fun invoke(): List<Team> = model.espn.teams(league)
}
