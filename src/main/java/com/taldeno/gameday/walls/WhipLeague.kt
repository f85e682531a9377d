package com.taldeno.gameday.walls

import com.taldeno.gameday.match.League

/**
 * The league a whip-around names, with the matching [League] where there is one.
 */
enum class WhipLeague(val league: League?) {
    NFL(League.NFL),
    BUNDESLIGA(League.BUNDESLIGA),
    /**
     * Leagues without a League counterpart are recognised but never match a league request.
     */
    BUNDESLIGA_2(null),
    CHAMPIONS_LEAGUE(League.UCL),
    EUROPA_LEAGUE(null),
    CONFERENCE_LEAGUE(null),
    PREMIER_LEAGUE(League.EPL),
    LALIGA(League.LALIGA),
    SERIE_A(League.SERIEA),
    SERIE_B(null),
    LIGUE_1(null),
    A_LEAGUE(League.ALEAGUE),
}
