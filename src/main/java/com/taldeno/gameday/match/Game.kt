package com.taldeno.gameday.match

import com.taldeno.gameday.sports.tennis.CourtMatch
import com.taldeno.gameday.walls.GameWalls
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable
data class Game(
    val id: String,
    val league: League,
    @Serializable(with = InstantSerializer::class)
    val start: Instant,
    val state: GameState,
    val detail: String,
    val away: Team?,
    val home: Team?,
    val awayScore: String?,
    val homeScore: String?,
    val networks: List<String>,
    // Live situation, 0/null when not reported
    val period: Int = 0,
    val clock: Double = 0.0,
    val redZone: Boolean = false,
    val downDistance: String? = null,
    val possession: String? = null,
    // Event fields, blank otherwise
    val title: String = "",        // event title
    val subtitle: String = "",     // session line
    val raceKey: String? = null,   // event segment key
    val eventName: String = "",    // competition name
    val city: String = "",
    val country: String = "",
    @Serializable(with = OffsetDateTimeSerializer::class)
    val endDate: OffsetDateTime? = null, // multi-day event close
    val summary: String = "",      // live status
    val bout: String = "",         // the bout in play
    val bouts: List<String> = emptyList(), // every bout on the card
    val leader: String = "",
    val drivers: List<String> = emptyList(),
    val gamesLive: Int = 0,        // tennis: live match count
    val courts: List<CourtMatch> = emptyList(), // tennis: matches by court
) {
    // Segment label for events, blank otherwise
    val segment: String
        get() = if (league.kind == League.Kind.EVENT) raceKey.orEmpty() else ""

    val isRedZone get() = league == League.NFL && id.startsWith("NFL:redzone:")
    val isWallCard get() = GameWalls.isCard(id)
    val isEventCard get() = league.isEvent || isRedZone || isWallCard

    // Card text for event-style rows
    fun eventCard(): EventCard = when (league.kind) {
        League.Kind.EVENT -> EventCard(
            listOf(league.short, segment).filter { it.isNotEmpty() }.joinToString(" · "),
            title,
            if (state == GameState.LIVE && bout.isNotEmpty()) "Now: $bout" else subtitle,
        )
        else -> EventCard(league.short, title, subtitle)
    }

    // Either side carries a rank
    val ranked get() = away?.rank != null || home?.rank != null

    // Calendar days the event spans, at least 1
    val days: Int get() {
        val end = endDate ?: return 1
        // Both dates are taken in the end date's offset. A start at 10:00 UTC with an end of
        // 2024-xx-05+10:00 counts from the venue's local start date, so day boundaries follow the
        // venue, not UTC. The result is never below 1.
        return maxOf((ChronoUnit.DAYS.between(start.venueDay(end), end.toLocalDate()) + 1).toInt(), 1)
    }

    // 1-based day of a multi-day event, null for single-day ones
    fun matchDay(now: Instant): Int? {
        val end = endDate ?: return null
        if (days < 2) return null
        // Days since the first venue-local day, plus one, clamped to 1..days. So a call before the
        // start reads as day 1, and one after the end reads as the last day.
        return (ChronoUnit.DAYS.between(start.venueDay(end), now.venueDay(end)) + 1).toInt().coerceIn(1, days)
    }

    /**
     * A plain 24-hour step from the first day's start instant, so day 3 begins 48 hours after
     * start.
     */
    fun dayStart(day: Int): Instant = start.plus(Duration.ofDays(day - 1L))
    // Live with a break named in the summary; tournaments count whenever a summary is shown
    val inBreak: Boolean get() {
        if (state != GameState.LIVE || summary.isEmpty()) return false
        // Any live summary counts as a break for tournaments, whatever its text.
        if (league.kind == League.Kind.TOURNAMENT) return true
        val s = Text.norm(summary)
        return BREAKS.any(s::contains)
    }

    /**
     * The padding spaces match a whole word only. This relies on Text.norm leaving the word
     * space-delimited.
     */
    val atStumps get() = state == GameState.LIVE && Text.norm(summary).contains(" stumps ")

    // First match day starting after `now`
    fun nextDay(now: Instant): Pair<Int, Instant>? {
        // Day 1 is never returned, since the game has already started by then. An empty range when
        // days < 2 yields null.
        for (d in 2..days) if (dayStart(d) > now) return d to dayStart(d)
        return null
    }

    // A started multi-day game past its first day is listed under the current day
    fun onTheDay(now: Instant): Game {
        if (state == GameState.PRE) return this
        val day = matchDay(now)?.takeIf { it > 1 } ?: return this
        // Only the start moves. Every other field, the state included, is kept, so the game lists
        // under today's date.
        return copy(start = dayStart(day))
    }

    // Competition name, plus "Day n/m" while live
    fun cricketHeader(now: Instant): String {
        val comp = when (league) {
            League.CRICKET_AUS, League.CRICKET_INTL -> eventName.ifEmpty { league.short }
            else -> league.short
        }
        val day = matchDay(now)?.takeIf { state == GameState.LIVE }
        return if (day != null) "$comp · Day $day/$days" else comp
    }

    // Break status line, with the next day's start time at stumps
    fun breakLine(now: Instant, zone: ZoneId): String? {
        // Tournaments are excluded here even though inBreak is true for them.
        if (!inBreak || league.kind == League.Kind.TOURNAMENT) return null
        val next = if (atStumps) nextDay(now) else null
        // Formats like "3:30pm". The lowercase turns the English AM/PM into am/pm.
        return if (next != null) "$summary · Day ${next.first} from ${next.second.atZone(zone)
            .format(DateTimeFormatter.ofPattern("h:mma", Locale.ENGLISH)).lowercase()}"
        else matchDay(now)?.let { "$summary · Day $it" } ?: summary
    }

    // 0..1 progress for a live match, or null when it can't be measured
    fun progress(): Float? {
        if (state != GameState.LIVE || period <= 0) return null
        // Counting-down clock across regulation; overtime reads as complete
        fun countdown(periods: Int, perSecs: Int): Float =
            if (period > periods) 1f
            else (((period - 1) * perSecs + (perSecs - clock)) / (periods * perSecs)).toFloat().coerceIn(0f, 1f)

        return when (league) {
            League.NBA -> countdown(4, 720)
            League.NCAAB -> countdown(2, 1200)
            League.NHL, League.NCAAH -> countdown(3, 1200)
            League.NFL, League.NCAAF -> countdown(4, 900)
            // Counts half an inning per period, so period 1 is 0.5/9 ≈ 0.06 and extra innings
            // clamp to 1.
            League.MLB -> ((period - 0.5f) / 9f).coerceIn(0f, 1f)
            else -> if (league.group == SportGroup.FOOTBALL) (clock / 5400.0).toFloat().coerceIn(0f, 1f) else null
        }
    }

    fun possessionAbbr(): String? {
        val p = possession ?: return null
        // Null when the possession id matches neither team.
        return listOfNotNull(away, home).firstOrNull { it.id == p }?.abbr
    }

    // What a row's headline shows for this kind of game
    fun headline(): String = when {
        isRedZone || isWallCard -> title
        league.isRace -> "$title · $subtitle"
        league.isEvent -> listOf(title, subtitle, segment).filter { it.isNotEmpty() }.joinToString(" · ")
        else -> {
            val a = away?.short ?: "TBD"
            val h = home?.short ?: "TBD"
            if (league.group == SportGroup.CRICKET) "$a v $h" else "$a @ $h"
        }
    }

    // One-line label for lists
    fun listLabel(): String {
        if (!isEventCard) return "${league.short}  ${headline()}"
        val ec = eventCard()
        val detail = listOf(if (league.isRace) subtitle else "", segment).filter { it.isNotEmpty() }
        val line = (listOf(ec.title) + detail).joinToString(" · ")
        // The league prefix is skipped when the title already names it after normalisation, which
        // avoids something like "F1  F1 ...".
        return if (Text.norm(ec.title).contains(Text.norm(league.short))) line else "${league.short}  $line"
    }

    // The score as one readable line - null when neither side has a score
    fun scoreLine(named: Boolean = false): String? {
        val a = awayScore?.takeUnless(String::isBlank)
        val h = homeScore?.takeUnless(String::isBlank)
        return when {
            // With named on, cricket also uses the "-" form. The "v" form only applies to unnamed
            // lines.
            a != null && h != null -> if (named)
                "${scoreName(named, away)} $a - ${scoreName(named, home)} $h"
            else if (league.group == SportGroup.CRICKET) "$a v $h" else "$a-$h"
            a != null -> "${scoreName(named, away)} $a"
            h != null -> "${scoreName(named, home)} $h"
            else -> null
        }
    }

    private fun scoreName(named: Boolean, team: Team?) =
        if (named) team?.abbr?.takeUnless(String::isBlank) ?: "TBD" else team?.short ?: "TBD"
}
