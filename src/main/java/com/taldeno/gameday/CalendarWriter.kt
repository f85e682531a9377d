/*
 * Wraps a WallData as a function so that each LeagueCalendar passed in is stored via putCalendar.
 */
package com.taldeno.gameday

import com.taldeno.gameday.walls.LeagueCalendar
import com.taldeno.gameday.walls.WallData

internal class CalendarWriter(private val wall: WallData) : (LeagueCalendar) -> Unit {
    override fun invoke(calendar: LeagueCalendar) = wall.putCalendar(calendar)
}
