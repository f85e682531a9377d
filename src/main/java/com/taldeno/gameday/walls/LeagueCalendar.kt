package com.taldeno.gameday.walls

import com.taldeno.gameday.match.League
import kotlinx.serialization.Serializable

/**
 * A league's season calendar as ESPN gives it: [entries] are phases and weeks, [days] the bare
 * "yyyy-MM-dd" match days, [current] the tennis season's fixtures; [at] is the fetch time in ms.
 */
@Serializable
data class LeagueCalendar(
    val league: League,
    val season: Int,
    val entries: List<CalEntry>,
    val days: List<String>,
    val current: List<CalEntry>,
    val at: Long,
)
