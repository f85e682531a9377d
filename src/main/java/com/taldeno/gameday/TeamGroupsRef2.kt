/*
 * Wraps an AppViewModel as a suspending function that forwards leagues to teamGroups, the same way
 * TeamGroupsRef does, in a separate class.
 */
package com.taldeno.gameday

import com.taldeno.gameday.match.League

private class TeamGroupsRef2(private val receiver: AppViewModel) : suspend (List<League>) -> List<TeamGroup> {
    override suspend fun invoke(leagues: List<League>) = receiver.teamGroups(leagues)
}
