package com.taldeno.gameday.walls

import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.NameDates
import com.taldeno.gameday.match.RedZoneChannels
import com.taldeno.gameday.match.Text
import com.taldeno.gameday.naming.EventStyles
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Recognises whip-around, multi-game and goal-show channels by their names.
 */
object WhipAround {

    /** Whether the normalised name might be a whip-around channel. */
    fun mayBe(norm: String): Boolean {
        if (norm.contains("konferenz")) return true
        if (MAY_BE.any { it in norm }) return true
        return RedZoneChannels.mayBe(norm)
    }

    /** The channels whose names might be a whip-around. */
    fun candidates(channels: List<Channel>) = channels.filter { mayBe(it.norm) }

    /**
     * Which whip-around this name describes, or null if it is none or its league is unknown.
     *
     * @param catNorm the channel's normalised category, used by the RedZone check
     */
    fun read(name: String, catNorm: String = " "): Whip? {
        val norm = Text.norm(name)
        // RedZone is checked before the other tests so that it is found even when its name carries
        // none of the words checked below.
        if (RedZoneChannels.mayBe(norm) && RedZoneChannels.isRedZone(name, catNorm)) {
            return Whip(WhipKind.REDZONE, WhipLeague.NFL, "NFL RedZone")
        }
        // Only names that passed the cheap pre-filter are classified further.
        if (!mayBe(norm)) return null
        // previews, highlights and other shows about the matches are not live coverage
        if (NOT_LIVE.any { it in norm }) return null
        // ranking shows ("top 10 ...") are not live coverage either
        if (TOP_N.containsMatchIn(norm)) return null
        // Both the kind and the league must be known; either missing yields null.
        val (kind, name2) = kindOf(norm) ?: return null
        return Whip(kind, leagueOf(norm, kind) ?: return null, name2)
    }

    /** Whether the name marks the event as ended. */
    fun over(name: String): Boolean = ENDED.containsMatchIn(name) || EventStyles.parse(name).dead

    /**
     * Whether one of the channel's dates falls on one of [days] or the day after it.
     *
     * When the name carries written dates, the channel's dates are narrowed to those, or replaced
     * by them if none match. Without any dates the channel fits.
     */
    fun fits(dates: List<LocalDate>, written: List<LocalDate>, days: Collection<LocalDate>): Boolean {
        // Written dates win over the channel's own: the channel's dates are kept only where they
        // agree with the name, otherwise the written ones stand in.
        val candidates = if (written.isEmpty()) dates else dates.filter { it in written }.ifEmpty { written }
        if (candidates.isEmpty()) return true
        // The day after counts too, so with days = {Sat}, a channel dated Sat or Sun fits but one
        // dated Fri or Mon does not.
        return candidates.any { d -> days.any { day -> day.until(d, ChronoUnit.DAYS) in 0..1 } }
    }

    /**
     * The dates written in the name; clock times are blanked out first so they are not read as
     * dates.
     */
    fun written(name: String, today: LocalDate): List<LocalDate> =
        NameDates.parse(CLOCK.replace(name, " "), today)

    /**
     * The channels carrying a whip-around of [league] that has not ended and fits [days].
     */
    fun forLeague(
        channels: List<Channel>,
        league: League,
        days: Collection<LocalDate>,
        dates: (Channel) -> List<LocalDate>,
        text: (Channel) -> String = { it.name },
    ): List<Pair<Channel, Whip>> {
        // The earliest requested day is the reference for reading dates in the name; with no days
        // nothing can fit, so the result is empty.
        val today = days.minOrNull() ?: return emptyList()
        return channels.mapNotNull { ch ->
            val name = text(ch)
            // Leagues whose WhipLeague has no League are null here, so they never equal the
            // requested league and are dropped.
            val whip = read(name, ch.catNorm)?.takeIf { it.league.league == league } ?: return@mapNotNull null
            if (over(name)) return@mapNotNull null
            if (!fits(dates(ch), written(name, today), days)) return@mapNotNull null
            ch to whip
        }
    }

    /**
     * Entries are padded with spaces, so they match whole words in the normalised name only when
     * it is space-padded the same way.
     */
    private val MAY_BE = listOf(
        " whip around ", " whiparound ",
        " multiplex ", " multiview ", " multi view ", " multiscreen ", " multi screen ",
        " goal rush ", " diretta gol ",
        " goals ", " all the goals ", " every goal ",
    )

    private val MULTIVIEW = listOf(" multiview ", " multi view ", " multiscreen ", " multi screen ")

    /**
     * The longer phrases come first, but any of them gives the same kind and label.
     */
    private val GOALS = listOf(" all the goals ", " every goal ", " goals ")

    /** Words of shows about matches rather than live coverage of them. */
    private val NOT_LIVE = listOf(
        " vorbericht", " nachbericht", " vorschau ", " ruckblick ", " highlights ",
        " zusammenfassung ", " alle tore ", " preview ", " review ", " recap ", " replay ",
        " wiederholung ", " countdown ", " fantasy ", " best of ", " classic ",
        " of the week ", " of the month ", " of the season ", " greatest ",
        " magazin ", " pre game ", " post game ",
    )

    private val TOP_N = Regex(" top \\d+ ")

    /**
     * Only a leading status such as "Ended |" counts, case-insensitively; the same word elsewhere
     * in the name does not.
     */
    private val ENDED = Regex("^\\s*(end|ended|finished)\\s*\\|", RegexOption.IGNORE_CASE)

    /** Clock times such as 20:30 or 20:30:00. */
    private val CLOCK = Regex("\\b\\d{1,2}:\\d{2}(?::\\d{2})?\\b")

    private fun kindOf(norm: String): Pair<WhipKind, String>? {
        // a word containing "konferenz" is a Konferenz unless it is a press conference
        val words = norm.trim().split(' ')
        for ((idx, w) in words.withIndex()) {
            val i = w.indexOf("konferenz")
            if (i < 0) continue
            val prefix = w.substring(0, i)
            // "Pressekonferenz" and "pressconferenz" are press conferences, not whip-arounds.
            if (prefix.endsWith("presse") || prefix.endsWith("press")) return null
            // a bare "konferenz" right after a press word is a press conference as well
            if (prefix.isEmpty()) {
                val lead = words.getOrNull(idx - 1)
                // Handles split spellings such as "presse konferenz" and "press konferenz".
                if (lead != null && (lead.endsWith("presse") || lead == "press")) return null
            }
            // The first word containing "konferenz" decides, so a later one is never examined.
            return WhipKind.KONFERENZ to "Konferenz"
        }
        if (" press conference " in norm) return null
        // Branch order matters: a name matching several phrases takes the first kind listed, so
        // "multiplex multiview" is a Multiplex.
        return when {
            " whip around " in norm || " whiparound " in norm -> WhipKind.KONFERENZ to "Whip-around"
            " multiplex " in norm -> WhipKind.KONFERENZ to "Multiplex"
            MULTIVIEW.any { it in norm } -> WhipKind.MULTIVIEW to "Multiview"
            " goal rush " in norm -> WhipKind.GOALS to "Goal Rush"
            " diretta gol " in norm -> WhipKind.GOALS to "Diretta Gol"
            GOALS.any { it in norm } -> WhipKind.GOALS to "Goals"
            else -> null
        }
    }

    private fun leagueOf(norm: String, kind: WhipKind): WhipLeague? {
        // other sports, women's and youth football never count as one of the leagues below
        if (OTHER_SPORTS.any { it in norm }) return null
        return when {
            " nfl " in norm -> WhipLeague.NFL
            // Second-tier leagues are tested before " bundesliga ", which would otherwise also
            // match "2 bundesliga".
            SECOND_TIER.containsMatchIn(norm) -> WhipLeague.BUNDESLIGA_2
            " bundesliga " in norm || " bl " in norm -> WhipLeague.BUNDESLIGA
            " europa league " in norm || " uel " in norm -> WhipLeague.EUROPA_LEAGUE
            " conference league " in norm || " uecl " in norm -> WhipLeague.CONFERENCE_LEAGUE
            " champions league " in norm || " champions " in norm || " ucl " in norm ->
                WhipLeague.CHAMPIONS_LEAGUE
            " premier league " in norm || " epl " in norm -> WhipLeague.PREMIER_LEAGUE
            " la liga " in norm || " laliga " in norm -> WhipLeague.LALIGA
            " serie a " in norm -> WhipLeague.SERIE_A
            " serie b " in norm -> WhipLeague.SERIE_B
            " ligue 1 " in norm -> WhipLeague.LIGUE_1
            " a league " in norm || " aleague " in norm -> WhipLeague.A_LEAGUE
            // a Goal Rush that names no league is taken as the Premier League's
            kind == WhipKind.GOALS && " goal rush " in norm -> WhipLeague.PREMIER_LEAGUE
            else -> null
        }
    }

    /**
     * Any of these words rejects the name outright, even when a league below is also named.
     */
    private val OTHER_SPORTS = listOf(
        " dyn ", " ehf ", " handball ", " basketball ", " hockey ", " volleyball ",
        " tennis ", " darts ", " ipl ", " indian premier league ",
        " women ", " womens ", " frauen ",
        " wsl ", " futsal ", " u19 ", " youth league ",
    )

    /** Second-tier German leagues, e.g. "2 bundesliga" or "zweite liga". */
    private val SECOND_TIER = Regex(" (2 (bundesliga|bl|liga)|zweite (bundesliga|liga)) ")
}
