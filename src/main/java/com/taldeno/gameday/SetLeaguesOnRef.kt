/*
 * Invoking passes a collection of leagues and one shared on flag to AppViewModel.setLeaguesOn.
 */
package com.taldeno.gameday

import com.taldeno.gameday.match.League

private class SetLeaguesOnRef(private val receiver: AppViewModel) {

    operator fun invoke(leagues: Collection<League>, on: Boolean) {
        receiver.setLeaguesOn(leagues, on)
    }

}
