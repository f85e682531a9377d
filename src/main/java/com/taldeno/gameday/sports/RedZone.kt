package com.taldeno.gameday.sports

import com.taldeno.gameday.GameView
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.StreamOption
import com.taldeno.gameday.match.US_EASTERN
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime

/**
 * NFL RedZone as a single synthetic card. It only exists on a Sunday (US Eastern), while an
 * afternoon NFL game of that day is live or still pending, and it turns live once a game is live
 * or the first kickoff is within [LEAD].
 */
object RedZone {

    const val ID_PREFIX = "NFL:redzone:"
    val LEAD: Duration = Duration.ofMinutes(5)

    /** Kickoffs at or after 6pm ET are not part of the afternoon window. */
    val AFTERNOON_ENDS: LocalTime = LocalTime.of(18, 0)

    /** A game still on "pre" this long after its kickoff no longer keeps the card up. */
    val STALE: Duration = SportsFeed.LOOKBACK

    /**
     * Keyed by the Eastern date, so each Sunday gets its own id.
     */
    fun idFor(day: LocalDate) = "$ID_PREFIX$day"

    /**
     * The card for the Sunday of [now], or null when no afternoon NFL game of that day is live
     * or pending.
     */
    fun card(fetched: List<Game>, now: Instant): Game? {
        // The day is taken in US Eastern, so late Saturday evening elsewhere can already count as
        // Sunday.
        val today = now.atZone(US_EASTERN).toLocalDate()
        if (today.dayOfWeek != DayOfWeek.SUNDAY) return null

        // The same game may be fetched more than once; count it once.
        val games = fetched
            .filter { it.league == League.NFL && !it.isRedZone && afternoon(it, today) }
            .distinctBy { it.id }
        // Counted after the de-duplication, so a game fetched twice is one live game.
        val live = games.count { it.state == GameState.LIVE }
        // A kickoff still on "pre" long after its start is a stale feed; age it out.
        val off = games.none {
            // A live game always keeps the card up; a pending one only while its kickoff is within
            // STALE of now.
            it.state == GameState.LIVE || (it.state == GameState.PRE && it.start > now.minus(STALE))
        }
        if (off) return null

        // Safe on a non-empty list: reaching here means at least one game is live or pending, so
        // games has an element.
        val firstKick = games.minOf { it.start }
        // Live from LEAD before the first kickoff onward, e.g. a 13:00 ET first kickoff turns the
        // card live at 12:55 ET even with no game live yet.
        val on = live > 0 || !now.isBefore(firstKick.minus(LEAD))
        return Game(
            id = idFor(today),
            league = League.NFL,
            start = firstKick,
            state = if (on) GameState.LIVE else GameState.PRE,
            "",
            null,
            null,
            null,
            null,
            emptyList(),
            title = TITLE,
            subtitle = subtitle(on, live, games.size),
            gamesLive = live,
        )
    }

    /** The card, but only when at least one stream can show it. */
    fun view(fetched: List<Game>, now: Instant, streams: (Game) -> List<StreamOption>): GameView? {
        val card = card(fetched, now) ?: return null
        val options = streams(card)
        // Returns null rather than a card nobody can open.
        return if (options.isNotEmpty()) GameView(card, options, favorite = false) else null
    }

    /** The slot title, with the number of live games while the card is live. */
    fun slotLine(g: Game) =
        if (g.state == GameState.LIVE && g.gamesLive > 0) "$TITLE · ${g.gamesLive} live" else TITLE

    private fun subtitle(on: Boolean, live: Int, games: Int): String = when {
        // Picks singular or plural, e.g. one live game reads "1 game live", three read "3 games
        // live".
        on && live > 0 -> "$TAGLINE · $live ${if (live == 1) "game" else "games"} live"
        on -> TAGLINE
        else -> "$TAGLINE · $games ${if (games == 1) "game" else "games"}"
    }

    /**
     * Both the date and the time are checked in US Eastern; a kickoff at exactly 18:00 ET is
     * excluded.
     */
    private fun afternoon(game: Game, today: LocalDate): Boolean {
        val kickoff = game.start.atZone(US_EASTERN)
        return kickoff.toLocalDate() == today && kickoff.toLocalTime().isBefore(AFTERNOON_ENDS)
    }

    const val TITLE = "NFL RedZone"
    const val TAGLINE = "Every touchdown from every game"
    const val SEARCH_WORDS = "redzone red zone rz"
}
