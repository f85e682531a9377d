/*
 * Fetches one fixed league's team rankings from the model's espn source on each call.
 */
package com.taldeno.gameday

import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.Team

/** The league's rankings. */
class LoadRankingsForLeague(private val model: AppViewModel, private val league: League) {
    suspend fun invoke(): List<Team> = model.espn.rankings(league)
}
