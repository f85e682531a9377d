/*
 * Loads one league's games for a given date, with the espn fetch wrapped by model.feed.guarded, so
 * the nullable result passes through that wrapper.
 */
package com.taldeno.gameday

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.League
import java.time.LocalDate

internal class WallRefresh3(private val model: AppViewModel) {
    suspend operator fun invoke(league: League, date: LocalDate): List<Game>? =
        model.feed.guarded { model.espn.day(league, date) }
}
