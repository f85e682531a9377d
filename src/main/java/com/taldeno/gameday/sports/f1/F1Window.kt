package com.taldeno.gameday.sports.f1

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import java.time.Duration
import java.time.Instant

/** When a session counts as live. A LIVE state always does and a POST state never does; a PRE session
 *  counts from [LEAD] before its start until its length has run out. */
object F1Window {
    /** How long before the start a session already counts as live. */
    val LEAD: Duration = Duration.ofMinutes(15)
    /**
     * A session whose race key is exactly "Race" runs this long before it stops counting as live.
     */
    val RACE_LENGTH: Duration = Duration.ofHours(3)
    val SESSION_LENGTH: Duration = Duration.ofMinutes(90)

    fun opens(g: Game): Instant = g.start.minus(LEAD)
    /**
     * The window is half-open: it opens at exactly start minus fifteen minutes and closes just
     * before the end, so a 14:00 race is live from 13:45 until 16:59:59.
     */
    fun closes(g: Game): Instant = g.start.plus(if (g.raceKey == "Race") RACE_LENGTH else SESSION_LENGTH)

    /**
     * A LIVE state counts even outside the window, and a POST state never counts even inside it.
     */
    fun live(g: Game, now: Instant): Boolean {
        val inside = !now.isBefore(opens(g)) && now.isBefore(closes(g))
        return when (g.state) {
            GameState.LIVE -> true
            GameState.PRE -> inside
            GameState.POST -> false
        }
    }
}
