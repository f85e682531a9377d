/*
 * Invoking passes one League to AppViewModel.toggleLeague and returns nothing.
 */
package com.taldeno.gameday

import com.taldeno.gameday.match.League

private class ToggleLeagueRef(private val receiver: AppViewModel) {

    operator fun invoke(league: League) {
        receiver.toggleLeague(league)
    }

}
