/*
 * Invoking passes a League and the Int position to AppViewModel.moveLeague.
 */
package com.taldeno.gameday

import com.taldeno.gameday.match.League

private class MoveLeagueRef(private val receiver: AppViewModel) {

    operator fun invoke(league: League, to: Int) {
        receiver.moveLeague(league, to)
    }

}
