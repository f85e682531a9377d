/*
 * Holds a fixed league and date and fetches that day's games each time it is invoked.
 */
package com.taldeno.gameday

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.League
import java.time.LocalDate

internal class WallRefreshDay(
    private val model: AppViewModel,
    private val league: League,
    private val date: LocalDate
) {
    /**
     * Calls espn.day directly, without the guarded wrapper.
     */
    suspend operator fun invoke(): List<Game>? = model.espn.day(league, date)
}
