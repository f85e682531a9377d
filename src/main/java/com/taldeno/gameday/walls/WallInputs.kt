package com.taldeno.gameday.walls

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.League
import java.time.Instant
import java.time.ZoneId

/**
 * Everything one plan decision needs: the time and zone, the league
 * calendars, static events, games, the leagues that are on, Formula 1
 * weekends and matchday probes.
 */
class WallInputs(
    val now: Instant,
    val zone: ZoneId,
    val calendars: Map<League, LeagueCalendar>,
    val statics: List<StaticEvent>,
    val games: List<Game>,
    val on: Set<League>,
    /** Formula 1 weekends, by key. */
    val f1: Map<String, F1Weekend> = emptyMap(),
    /** The matchday probes. */
    val probes: List<MatchdayProbe> = emptyList(),
)
