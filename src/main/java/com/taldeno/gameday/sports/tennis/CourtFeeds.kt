/*
 * Decides whether a channel is a court feed for a given tennis game. `read` first needs
 * `Courts.read` to find a court, then drops channels that are over, belong to another sport, or
 * contain the league's reject words. Channels that match none of the game's aliases must also show
 * tennis words or a day prefix, and carry some date signal. All channels then pass `dayFits`,
 * which compares them with the game's venue-local day. `times` supplies instants for that check:
 * slots from `SlotTimes` first, then a clock time read from the name and applied to each given
 * date.
 */
package com.taldeno.gameday.sports.tennis

import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.SlotTimes
import com.taldeno.gameday.match.Text
import com.taldeno.gameday.naming.EventStyles
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

object CourtFeeds {

    /**
     * Window either side of noon on the venue day, so a slot from about 23:00 the day before to
     * about 01:00 the day after still fits.
     */
    val NEAR: Duration = Duration.ofHours(13)

    private val DAY_NUMBER = Regex("\\b(?:day|dag|dia|jour|tag|giorno)\\s*#?\\s*(\\d{1,2})\\b", RegexOption.IGNORE_CASE)
    private val DAY_PREFIX = Regex("(?:^|\\|)\\s*(?:next\\s*\\|\\s*|live\\s*\\|\\s*)?day\\s*#?\\d{1,2}\\s*:", RegexOption.IGNORE_CASE)
    private val CLOCK = Regex("\\b(\\d{1,2})[:.](\\d\\d)(?::\\d\\d)?\\s*(am|pm)?\\b", RegexOption.IGNORE_CASE)
    private val ENDED = Regex("^\\s*(end|ended|finished)\\s*\\|", RegexOption.IGNORE_CASE)

    private val OTHER = listOf(" volleyball ", " beach ", " padel ", " pickleball ", " badminton ",
        " squash ", " basketball ", " netball ", " handball ", " futsal ", " table tennis ", " bordtennis ",
        " tischtennis ", " court tv ", " night court ", " divorce court ")

    private val TENNIS = listOf(" tennis ", " tenis ", " atp ", " wta ", " masters 1000 ")

    private val VERSUS = listOf(" vs ", " v ", " versus ")

    private val SLOT_ZONES = mapOf(
        "SE" to "Europe/Stockholm", "NO" to "Europe/Oslo", "DK" to "Europe/Copenhagen", "FI" to "Europe/Helsinki",
        "DE" to "Europe/Berlin", "AT" to "Europe/Vienna", "CH" to "Europe/Zurich", "NL" to "Europe/Amsterdam",
        "BE" to "Europe/Brussels", "FR" to "Europe/Paris", "IT" to "Europe/Rome", "ES" to "Europe/Madrid",
        "PL" to "Europe/Warsaw", "PT" to "Europe/Lisbon", "UK" to "Europe/London", "IE" to "Europe/Dublin",
        "US" to "America/New_York", "CA" to "America/Toronto", "AU" to "Australia/Sydney", "NZ" to "Pacific/Auckland")

    private val VERSUS_WORD = Regex("\\s(vs\\.?|v|versus)\\s", RegexOption.IGNORE_CASE)

    fun dayNumber(name: String): Int? = DAY_NUMBER.find(name)?.groupValues?.get(1)?.toIntOrNull()

    fun over(name: String): Boolean = ENDED.containsMatchIn(name) || EventStyles.parse(name).dead

    fun venueDay(g: Game): Pair<LocalDate, ZoneId> {
        val zone = Tournaments.zone(g.country, g.courts.filter { it.timed }.map { it.start })
        // Period shifts the day: a game starting Monday with period 3 lands on Wednesday, and a
        // period of 0 or less stays on the start date.
        val date = g.start.atZone(zone).toLocalDate().plusDays((g.period - 1L).coerceAtLeast(0L))
        return date to zone
    }

    fun dayFits(c: Channel, dates: List<LocalDate>, g: Game): Boolean {
        val (date, zone) = venueDay(g)
        val present = date.atTime(LocalTime.NOON).atZone(zone).toInstant()
        val times = times(c, dates, present)
        // Evidence is used in order: explicit times, then listed dates within one day either side,
        // then a day number in the name.
        if (times.isNotEmpty()) return times.any { Duration.between(it, present).abs() <= NEAR }
        if (dates.isNotEmpty()) return dates.any {
            val gap = ChronoUnit.DAYS.between(date, it)
            gap in -1..1
        }
        // A channel with no times, dates or day number is accepted.
        val n = dayNumber(c.name) ?: return true
        // A game without a positive period accepts any day number.
        return g.period < 1 || n == g.period
    }

    fun dated(c: Channel, dates: List<LocalDate>): Boolean =
        dates.isNotEmpty() || dayNumber(c.name) != null || SlotTimes.read(c.name, c.catNorm, Instant.EPOCH).isNotEmpty()

    internal fun times(c: Channel, dates: List<LocalDate>, around: Instant): List<Instant> {
        val slots = SlotTimes.read(c.name, c.catNorm, around)
        if (slots.isNotEmpty()) return slots
        if (dates.isEmpty()) return emptyList()
        val match = CLOCK.find(c.name) ?: return emptyList()
        val raw = match.groupValues[1].toInt()
        val minute = match.groupValues[2].toInt()
        // 12-hour times convert as "12:30 am" to 00:30 and "1:15 pm" to 13:15; with no marker the
        // hour is taken as written.
        val hour = when (match.groupValues[3].lowercase()) {
            "pm" -> if (raw < 12) raw + 12 else raw
            "am" -> if (raw == 12) 0 else raw
            else -> raw
        }
        // Out-of-range readings such as "25:00" yield no times.
        if (hour > 23 || minute > 59) return emptyList()
        // Countries missing from `SLOT_ZONES` fall back to UTC.
        val zone = SLOT_ZONES[c.country]?.let { ZoneId.of(it) } ?: ZoneOffset.UTC
        return dates.map { it.atTime(hour, minute).atZone(zone).toInstant() }
    }

    /**
     * True when the text before the first versus word, after the last ':' or '|', is a non-blank
     * side that contains no alias and no " day ".
     */
    fun matchSlot(name: String, aliases: List<String>): Boolean {
        val word = VERSUS_WORD.find(name) ?: return false
        val before = name.substring(0, word.range.first)
        val side = Text.norm(before.substringAfterLast(':').substringAfterLast('|'))
        if (side.isBlank()) return false
        if (aliases.any { side.contains(" $it ") }) return false
        return !side.contains(" day ")
    }

    fun names(m: CourtMatch, norm: String): Boolean {
        if (m.sides.size != 2) return false
        // every side needs at least one player name (3+ chars) present in the channel name
        return m.sides.all { side ->
            val parts = side.name.split(" / ").map { Text.norm(it.substringAfter(". ").trim()) }
            parts.isNotEmpty() && parts.any { it.trim().length >= 3 && norm.contains(it) }
        }
    }

    fun read(c: Channel, dates: List<LocalDate>, g: Game, aliases: List<String>, others: List<String>): Feed? {
        val court = Courts.read(c.name) ?: return null
        if (over(c.name)) return null
        val norm = c.norm
        if (OTHER.any { norm.contains(it) || c.catNorm.contains(it) }) return null
        if (g.league.rejectWords.any { norm.contains(it) || c.catNorm.contains(it) }) return null
        // A channel matching an alias skips the tennis, day-prefix and date checks, but still has
        // to pass `dayFits`.
        val named = aliases.any { norm.contains(" $it ") }
        if (!named) {
            // A channel that matches another game's name without matching this one is left to that
            // game.
            if (others.any { norm.contains(" $it ") }) return null
            if (VERSUS.any { norm.contains(it) }) return null
            val tennis = TENNIS.any { norm.contains(it) || c.catNorm.contains(it) }
            if (!tennis && !DAY_PREFIX.containsMatchIn(c.name)) return null
            if (!dated(c, dates)) return null
        }
        if (!dayFits(c, dates, g)) return null
        return Feed(c, court, named)
    }

    /**
     * `named` records whether the channel matched one of this game's aliases.
     */
    data class Feed(val channel: Channel, val court: Courts.Court, val named: Boolean)
}
