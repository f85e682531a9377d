/*
 * Wraps an AppViewModel as a function that hands a set of leagues to setLeagues.
 */
package com.taldeno.gameday

import com.taldeno.gameday.match.League

private class SetLeaguesRef(private val receiver: AppViewModel) : (Set<League>) -> Unit {
    override fun invoke(leagues: Set<League>) = receiver.setLeagues(leagues)
}
