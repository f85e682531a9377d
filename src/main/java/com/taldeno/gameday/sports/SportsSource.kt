package com.taldeno.gameday.sports

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.League
import java.io.IOException
import java.time.Duration
import java.time.LocalDate

/** Where the schedule data comes from. */
interface SportsSource {
    /**
     * Shown as part of the combined name of Sources.
     */
    val name: String

    fun covers(league: League): Boolean

    /**
     * Whether fetches for this league depend on the given date.
     */
    fun dated(league: League): Boolean

    /** Fetches the games of [league] for [date]. */
    suspend fun fetch(league: League, date: LocalDate?): Answer

    /** The source's own refresh interval for an idle [league]; null when it has none. */
    fun idleEvery(league: League): Duration? = null

    /** The fetched games, how long they stay fresh, and how many requests it took. */
    class Answer(
        val games: List<Game>,
        val maxAge: Duration = Duration.ZERO,
        val requests: Int = 1,
    )

    /** An HTTP error answer, carrying its status code. */
    class Refused(val code: Int) : IOException("HTTP $code")
}
