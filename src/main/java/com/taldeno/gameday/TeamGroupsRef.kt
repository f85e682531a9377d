/*
 * Wraps an AppViewModel as a suspending function that forwards a league list to teamGroups and
 * returns its groups.
 */
package com.taldeno.gameday

import com.taldeno.gameday.match.League

private class TeamGroupsRef(private val receiver: AppViewModel) : suspend (List<League>) -> List<TeamGroup> {
    override suspend fun invoke(leagues: List<League>) = receiver.teamGroups(leagues)
}
