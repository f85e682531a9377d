package com.taldeno.gameday.sports

import com.taldeno.gameday.data.EspnClient
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.Team
import com.taldeno.gameday.sports.tennis.TennisCards
import com.taldeno.gameday.walls.F1Weekend
import com.taldeno.gameday.walls.LeagueCalendar
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A [SportsSource] backed by ESPN's scoreboard. All ESPN specifics live in `data/EspnClient`;
 * an HTTP 403 or 429 from it is reported as [SportsSource.Refused].
 */
class EspnSource(
    private val espn: EspnClient,
    // Receives the calendar carried by a scoreboard response; anything it throws is ignored.
    private val onCalendar: (LeagueCalendar) -> Unit = {},
) : SportsSource {

    override val name = "ESPN"

    // Event leagues report false here.
    override fun dated(league: League): Boolean = !league.isEvent

    // A league without an espnPath is never fetched from this source.
    override fun covers(league: League): Boolean = league.espnPath != null

    override suspend fun fetch(league: League, date: LocalDate?): SportsSource.Answer =
        // Only refusals are translated; any other failure propagates unchanged.
        refusing {
            val response = espn.scoreboard(league, date)
            // Contained, so a failing onCalendar never loses the fetch.
            response.calendar?.let { runCatching { onCalendar(it) } }
            // The age starts as the server's max age, for example 60 seconds, and stays that way
            // for every other league.
            var age = Duration.ofSeconds(response.maxAgeSeconds)
            // Tennis and tournament leagues adjust the response's max age from their games.
            when {
                league.isTennis -> {
                    // Tennis also takes the current instant, so the same response can yield a
                    // different age from one call to the next.
                    age = TennisCards.maxAge(response.games, age, now = Instant.now())
                }
                league.kind == League.Kind.TOURNAMENT -> {
                    age = GolfCards.maxAge(response.games, age)
                }
            }
            SportsSource.Answer(response.games, age)
        }

    /** The league's teams, with the same refusal handling as a fetch. */
    suspend fun teams(league: League): List<Team> = refusing { espn.teams(league) }

    /** The league's rankings, with the same refusal handling as a fetch. */
    suspend fun rankings(league: League): List<Team> = refusing { espn.rankings(league) }

    /** The weekend for one F1 event. */
    suspend fun f1Event(eventId: String): F1Weekend? = refusing { espn.f1Event(eventId) }

    /** Every game ESPN holds for a league-day. */
    suspend fun day(league: League, date: LocalDate): List<Game> = refusing {
        // Unlike fetch, this drops the response's max age and returns only the games.
        val response = espn.scoreboard(league, date)
        // Contained, so a failing onCalendar never loses the games.
        response.calendar?.let { runCatching { onCalendar(it) } }
        response.games
    }

    /** @see SportsSource.Refused */
    private suspend fun <T> refusing(block: suspend () -> T): T = withContext(Dispatchers.IO) {
        // The try sits inside withContext, so errors thrown by the client on the IO dispatcher are
        // translated before they reach the caller.
        try {
            block()
        } catch (e: EspnClient.HttpError) {
            // Only 403 and 429 become Refused. Any other HTTP code is rethrown as the same
            // HttpError, so callers still see its code.
            if (e.code == 403 || e.code == 429) throw SportsSource.Refused(e.code) else throw e
        }
    }

}
