package com.taldeno.gameday.match

import com.taldeno.gameday.data.Programme
import java.time.Duration
import java.time.Instant

/**
 * Confirms which UK networks carry a Premier League game by matching
 * their guide listings against the fixture.
 */
object UkGuide {
    private val BEFORE = Duration.ofMinutes(30)
    private val AFTER = Duration.ofMinutes(15)

    /** Labels of the networks that carry the EPL by default. */
    val carriers: List<String>
        get() = Networks.leagueFallback[League.EPL]?.map { it.label } ?: emptyList()

    fun gamesToCheck(
        games: List<Game>,
        confirmed: Map<String, Set<String>>,
        looked: Set<String>,
        now: Instant,
    ): List<Game> = games.filter { g ->
        if (g.league != League.EPL || g.state == GameState.POST) return@filter false
        // A game with at least one confirmed network is not checked again; an empty set does not
        // count as confirmed.
        if (confirmed[g.id]?.isNotEmpty() == true) return@filter false  // already confirmed
        if (now < g.start.minus(BEFORE) || now > g.start.plus(AFTER)) {
            // Outside the window from 30 minutes before kickoff to 15 after, only a live game not
            // yet looked at is checked, and only once.
            if (g.state != GameState.LIVE || g.id in looked) return@filter false  // one look at a live game outside the window
        }
        true
    }

    /** Every network whose guide lists a programme naming this fixture. */
    fun confirmedCarriers(game: Game, guide: Map<String, List<Programme>>): Set<String> =
        guide.filterValues { progs -> progs.any { namesGame(it, game) } }.keys

    /** Does this guide entry name this fixture, times included. */
    fun namesGame(p: Programme, game: Game): Boolean {
        val away = game.away; val home = game.home
        if (away == null || home == null) return false
        val title = Text.norm(p.title)
        // Repeats, highlights and women's or youth fixtures name both
        // clubs too, but are not the fixture on air.
        val notLive = listOf(" highlights ", " replay ", " classic ", " rerun ",
            " re run ", " archive ", " condensed ", " women ", " womens ", " wsl ",
            " u21 ", " u21s ", " u18 ", " u18s ", " u19 ", " u23 ", " pl2 ")
        // Every word is padded with spaces, as norm pads the title, so " u21 " never matches
        // inside "u213".
        if (notLive.any { it in title }) return false
        // A programme with no start time is matched on title alone.
        if (p.start > 0) {
            val from = Instant.ofEpochSecond(p.start)
            // A missing or inverted stop time is taken as three hours after the start.
            val to = if (p.stop > p.start) Instant.ofEpochSecond(p.stop)
                else from.plus(Duration.ofHours(3))
            // The programme must overlap the span from an hour before kickoff to 150 minutes
            // after; for a 15:00 kickoff, a slot from 14:00 to 17:30.
            if (from > game.start.plus(Duration.ofMinutes(150)) ||
                to < game.start.minus(Duration.ofMinutes(60))) return false
        }
        val aw = teamTerms(away, game.league); val hw = teamTerms(home, game.league)
        // Terms both teams share cannot tell them apart.
        val shared = aw.map { it.text }.toSet().intersect(hw.map { it.text }.toSet())
        // Removing shared terms keeps a common word such as "united" from naming both clubs at
        // once.
        val awEx = aw.filter { it.text !in shared }; val hmEx = hw.filter { it.text !in shared }
        return named(title, awEx) && named(title, hmEx)
    }

    /** True when some term of weight 2 or more appears in the title. */
    private fun named(s: String, terms: List<com.taldeno.gameday.match.Term>): Boolean =
        terms.any { it.weight >= 2 && it.text in s }
}
