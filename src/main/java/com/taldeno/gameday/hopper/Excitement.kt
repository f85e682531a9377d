package com.taldeno.gameday.hopper

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.SportGroup
import com.taldeno.gameday.match.Team
import kotlin.math.abs

/**
 * Pure, testable scoring core for the channel hopper: decides which [Heat]s a
 * live game earns and turns them into badges and a single rank number, using
 * the score, league, period, clock and ranks of the game.
 *
 * Scores are strings, so every read is tolerant: anything unparseable simply
 * contributes no badge rather than throwing.
 */
object Excitement {

    /** Rank gap at which a leading lower-ranked team counts as an upset. */
    const val UPSET_RANK_GAP = 10

    private const val CLOSE_SECONDS = 5 * 60
    private const val FINAL_SECONDS = 2 * 60

    /** Earn badges for [g] (empty when hidden, not live, or an event card). */
    fun badges(g: Game, hidden: Boolean): List<HeatBadge> {
        if (hidden || g.state != GameState.LIVE || g.isEventCard) return emptyList()
        val out = ArrayList<HeatBadge>()

        // Red zone does not depend on the league's scoring rules, so it is
        // checked before the rules lookup can return.
        if ((g.league == League.NFL || g.league == League.NCAAF) && g.redZone) {
            out += HeatBadge(Heat.RED_ZONE, "Red zone")
        }

        val rules = rules(g.league) ?: return out
        val away = g.awayScore?.trim()?.toIntOrNull()
        val home = g.homeScore?.trim()?.toIntOrNull()
        // Scores only count once a period is under way.
        if (away == null || home == null || g.period <= 0) return out
        val lead = abs(away - home)
        val inOt = g.period > rules.periods

        if (inOt) out += HeatBadge(Heat.OT, rules.otLabel)

        val left = secondsLeft(g, rules)
        // Regulation late + a tight score = the decisive moment.
        if (!inOt && left != null) {
            // Final minutes allow twice a one-score margin, so an NFL game down 16 with 1:30 left
            // still qualifies, but it only counts as Close at 8 or less.
            if (left <= FINAL_SECONDS && lead <= rules.oneScore * 2) {
                out += HeatBadge(Heat.FINAL_TWO, if (rules.countsUp) "Final minutes" else "Final 2:00")
            }
            if (left <= CLOSE_SECONDS && lead <= rules.oneScore) {
                out += HeatBadge(Heat.CLOSE, "Close")
            }
        }
        // A game without a clock is close once it reaches its last regulation
        // period with the margin still within one score.
        if (rules.periodSeconds == 0 && !inOt && g.period >= rules.periods && lead <= rules.oneScore) {
            // Fires only for clockless leagues such as MLB, and only from the ninth inning on with
            // a lead of at most 1.
            out += HeatBadge(Heat.CLOSE, "Close")
        }

        if (upset(g, away, home)) out += HeatBadge(Heat.UPSET, "Upset")

        // Sorting by weight puts the hottest badge first, and top relies on that order.
        return out.sortedByDescending { it.heat.weight }
    }

    /** The single most exciting badge, or null if none. */
    fun top(g: Game, hidden: Boolean): HeatBadge? = badges(g, hidden).firstOrNull()

    /** Combined excitement score (sum of the badge weights). */
    fun score(g: Game, hidden: Boolean): Int = badges(g, hidden).sumOf { it.heat.weight }

    // -- internals -------------------------------------------------------------

    /** Seconds left in the final regulation period, or null when not applicable. */
    private fun secondsLeft(g: Game, r: Rules): Double? {
        // Clocked leagues count only the last regulation period, so a close score earlier in the
        // game gets no late-game badge.
        if (r.periodSeconds == 0 || g.period != r.periods) return null
        // A clock that counts up holds elapsed match seconds, so time left is the full match
        // length minus the clock. For soccer that is 2 × 2700 = 5400; at a clock of 5300, 100
        // seconds remain. Stoppage time goes past 5400, so the result is clamped at zero.
        return if (r.countsUp) (r.periods * r.periodSeconds - g.clock).coerceAtLeast(0.0)
        else g.clock
    }

    /**
     * An upset: once the game is at least half over, the leading team is
     * unranked against a ranked trailer, or ranked at least [UPSET_RANK_GAP]
     * places below it.
     */
    private fun upset(g: Game, away: Int, home: Int): Boolean {
        if (away == home) return false
        val p = g.progress() ?: return false
        // Before halfway a lead is treated as too early to call an upset, and when there is no
        // progress value the game gets no upset badge.
        if (p < 0.5f) return false
        val leader = if (away > home) g.away else g.home
        val trailer = if (away > home) g.home else g.away
        val leadRank = leader?.rank
        // If the trailing team has no rank it was not a favourite, so no upset is possible.
        val trailRank = trailer?.rank ?: return false
        // A larger rank number means a lower placing, so a leader ranked 15 against a trailer
        // ranked 3 gives a gap of 12, which meets the threshold of 10.
        return leadRank == null || (leadRank - trailRank) >= UPSET_RANK_GAP
    }

    private data class Rules(
        val periods: Int,
        val periodSeconds: Int,   // 0 = no clock
        val oneScore: Int,        // "one score / one key play" margin
        val countsUp: Boolean = false,
        val otLabel: String = "OT",
    )

    private fun rules(league: League): Rules? = when (league) {
        League.NFL, League.NCAAF -> Rules(periods = 4, periodSeconds = 15 * 60, oneScore = 8)
        League.NBA -> Rules(periods = 4, periodSeconds = 12 * 60, oneScore = 5)
        League.NBL -> Rules(periods = 4, periodSeconds = 10 * 60, oneScore = 5)
        League.NCAAB -> Rules(periods = 2, periodSeconds = 20 * 60, oneScore = 5)
        League.NHL, League.NCAAH -> Rules(periods = 3, periodSeconds = 20 * 60, oneScore = 1)
        League.MLB -> Rules(periods = 9, periodSeconds = 0, oneScore = 1, otLabel = "Extra innings")
        // Team football (soccer) runs its clock upwards.
        else -> if (league.group == SportGroup.FOOTBALL && league.kind == League.Kind.TEAM)
            Rules(periods = 2, periodSeconds = 45 * 60, oneScore = 1, countsUp = true, otLabel = "Extra time")
        else null
    }

    // -- ordering --------------------------------------------------------------

    /** Order by descending [heat]; ties keep their incoming order. */
    fun <T> order(items: List<T>, heat: (T) -> Int): List<T> =
        items.withIndex().sortedWith(compareByDescending<IndexedValue<T>> { heat(it.value) }.thenBy { it.index })
            .map { it.value }
}
