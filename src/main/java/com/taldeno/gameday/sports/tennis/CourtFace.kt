package com.taldeno.gameday.sports.tennis

import com.taldeno.gameday.match.GameState
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Projects a [CourtMatch] down to what its tile shows: the badge and the per-player set ledger,
 * including which sets were won and who is serving.
 */
data class CourtFace(val badge: String?, val urgent: Boolean, val lines: List<Line>) {
    data class Line(val name: String, val country: String, val sets: List<SetScore>, val serving: Boolean)
    data class SetScore(val games: Int, val won: Boolean, val current: Boolean)

    companion object {
        private val CLOCK = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)

        /** The face of one court result, or [fallback] as the badge when there isn't one yet. [now]
         *  hides the live badge, the set scores and the serving marker. */
        fun of(
            match: CourtMatch?,
            fallback: String?,
            now: Boolean,
            zone: ZoneId = ZoneId.systemDefault(),
        ): CourtFace {
            // With no result yet, the badge falls back to "Live" when no fallback is given.
            if (match == null) return CourtFace(fallback ?: "Live", urgent = false, lines = emptyList())
            val live = match.state == GameState.LIVE
            val pre = match.state == GameState.PRE

            val badge = when {
                // Upcoming matches show their start time when it is known.
                pre -> if (match.timed) "Next · " + match.start.atZone(zone).format(CLOCK) else "Next"
                // Any badge after the pre-match case is shown only while live and [now] is unset,
                // so finished matches get no badge.
                now || !live -> null
                match.tiebreak -> "Tiebreak"
                // Set 0 falls through to the plain live badge; doubles prefixes the set number,
                // e.g. "Doubles · Set 2".
                match.set > 0 -> (if (match.doubles) "Doubles · " else "") + "Set ${match.set}"
                else -> "Live"
            }
            // No set scores before the first ball or when [now] is set.
            fun lines(mine: List<Int>, theirs: List<Int>) = if (now || pre) emptyList() else mine.mapIndexed { i, g ->
                // The open set isn't won until it's over: it carries the score alone, while every
                // finished set is won when it beats the opponent's games in that set.
                val current = live && i == mine.lastIndex
                // A finished set counts as won only on strictly more games, so a tied set marks
                // neither side; a missing opponent set counts as zero, e.g. 6 against nothing is
                // won.
                SetScore(g, won = !current && g > (theirs.getOrNull(i) ?: 0), current = current)
            }
            return CourtFace(
                badge, urgent = false,
                lines = match.sides.mapIndexed { n, s ->
                    Line(s.name, s.country, lines(s.sets, match.sides.getOrNull(1 - n)?.sets.orEmpty()),
                        serving = !now && live && s.serving)
                },
            )
        }
    }
}
