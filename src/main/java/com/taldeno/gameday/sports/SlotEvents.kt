package com.taldeno.gameday.sports

import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.SlotTimes
import com.taldeno.gameday.match.Text
import com.taldeno.gameday.match.US_EASTERN
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Boxing on the commentary channels: DAZN and any other "A vs B" stream that
 * carries boxing.
 *
 * A commentary channel has no guide row and carries a fight only when one is
 * on — DAZN flags its channel "NEXT ...", "LIVE ..." or "END". So each channel
 * row becomes a [Slot] carrying its own fight's start, and slots of the same
 * fight on the same night become one event card.
 *
 * A boxer fights across several channels at once, so those channels are
 * gathered as the [Card.members] of that card.
 */
object SlotEvents {

    private const val OTHER_LANGUAGE_PENALTY = 10
    private const val OWN_SLOT = 4
    const val PRELIMS = "Prelims"

    val LEAGUES: Set<League> = setOf(League.BOXING)
    val MAIN_LENGTH: Duration = Duration.ofHours(5)
    val PRELIMS_LENGTH: Duration = Duration.ofMinutes(150)
    val SAME_NIGHT: Duration = Duration.ofHours(4)

    /** One event: a [game] card plus the [members] channels that carry it. */
    class Card(val game: Game, val members: List<Member>)

    /** A channel carrying an event and how well it fits ([fit]). */
    class Member(val channel: Channel, val fit: Int)

    // card id -> its start, kept for cards whose slots no longer carry one
    private val firstSeen = ConcurrentHashMap<String, Instant>()

    fun cards(channels: List<Channel>, now: Instant): List<Card> {
        val parsed = SlotEvents.parsed?.takeIf { it.from === channels }
            ?: parse(channels).also { SlotEvents.parsed = it }
        val league = League.BOXING
        val cards = ArrayList<Card>()
        for ((group, slots) in parsed.creators.groupBy { Triple(it.restricted, it.key, it.segment) }) {
            val (restricted, key, segment) = group
            val night = night(slots, now)
            val slug = "${key.replace(' ', '-')}:${if (segment.isEmpty()) "main" else segment.lowercase()}"
            val id = "${league.name}:${restricted.ifEmpty { "" }}:$slug"
            val start = night.mapNotNull { it.start }.minOrNull()
                ?.also { firstSeen[id] = it }
                ?: firstSeen.getOrPut(id) { now.truncatedTo(ChronoUnit.MINUTES) }
            val length = if (segment == PRELIMS) PRELIMS_LENGTH else MAIN_LENGTH
            val state = when {
                night.all { it.status == Status.END } -> GameState.POST
                night.any { it.status == Status.LIVE } -> GameState.LIVE
                now < start -> GameState.PRE
                now < start.plus(length) -> GameState.LIVE
                else -> GameState.POST
            }
            // the lead slot prefers a mixed-case headliner and a named promoter
            val lead = night.sortedWith(
                compareBy<Slot> { it.headliner == it.headliner.uppercase() }.thenBy { it.promoter.isEmpty() }
            ).first()
            val title = display(lead.headliner)
            val members = members(parsed, night, key.split(' '), segment, restricted, start, league)
            val game = Game(
                id, league, start, state, "", null, null, null, null, emptyList(),
                title = title,
                eventName = lead.promoter,
                raceKey = segment.ifEmpty { null },
                subtitle = listOf(lead.promoter, title)
                    .filter { it.isNotEmpty() }.joinToString(": "),
            )
            cards.add(Card(game, members))
        }
        if (firstSeen.size > 200) {
            firstSeen.entries.removeIf { it.value < now.minus(Duration.ofDays(7)) }
        }
        return cards.sortedBy { it.game.start }
    }

    // The night a card is on: timed slots starting within SAME_NIGHT of the
    // night's first are one night; the first night not yet over is taken,
    // else the last one.
    private fun night(slots: List<Slot>, now: Instant): List<Slot> {
        val timed = slots.filter { it.start != null }.sortedBy { it.start }
        if (timed.isEmpty()) return slots
        val nights = ArrayList<MutableList<Slot>>()
        for (s in timed) {
            val last = nights.lastOrNull()
            if (last != null && Duration.between(last.first().start, s.start) <= SAME_NIGHT) {
                last.add(s)
            } else {
                nights.add(mutableListOf(s))
            }
        }
        val untimed = slots.filter { it.start == null }
        val pick = nights.firstOrNull { n ->
            n.any { it.status != Status.END } && n.maxOf { it.start!! }.plus(MAIN_LENGTH) > now
        } ?: nights.last()
        // untimed slots belong to tonight, not to a night still far ahead
        val late = pick.any { it.start!! > now.plus(SAME_NIGHT) }
        return pick + (if (late) emptyList() else untimed)
    }

    private fun members(
        parsed: Parsed,
        night: List<Slot>,
        words: List<String>,
        segment: String,
        restricted: String,
        start: Instant,
        league: League,
    ): List<Member> {
        val own = night.filter { it.status != Status.END }.map { it.channel }.toSet()
        val candidates = words.map { (parsed.index[it] ?: emptyList()).toSet() }
            .reduce { a, b -> a intersect b }
        val out = ArrayList<Member>()
        for (channel in candidates) {
            val norm = channel.norm
            val slot = parsed.byChannel[channel]
            if (slot != null && (slot.segment != segment || slot.restricted != restricted)) continue
            if (channel !in own) {
                if (!words.all { norm.contains(" $it ") }) continue
                if (!VS.containsMatchIn(channel.name)) continue
                val body = body(channel)
                if (league.rejectWords.any { w -> body.contains(w) || channel.catNorm.contains(w) }) continue
                if (OTHER_SPORTS.any { body.contains(it) } || status(channel.name) == Status.END) continue
                val r = restrictedOf(norm)
                if (r.isNotEmpty() && r != restricted) continue
                val times = times(channel, start)
                if (times.isNotEmpty() && times.none { Duration.between(it, start).abs() <= SAME_NIGHT }) continue
            }
            val prelims = SEGMENT_PRELIMS.any { norm.contains(it) }
            val main = SEGMENT_MAIN.any { norm.contains(it) }
            val named: Boolean
            if (segment == PRELIMS) {
                if (main && !prelims) continue
                named = prelims
            } else {
                if (prelims && !main) continue
                named = main
            }
            // a channel naming the card's own segment fits best
            var fit = if (named) 6 else 0
            if (channel in own) fit += OWN_SLOT
            if (OTHER_LANGUAGE.any { norm.contains(it) }) fit -= OTHER_LANGUAGE_PENALTY
            out.add(Member(channel, fit))
        }
        return out
    }

    // ---- Parsing --------------------------------------------------------

    private val VS = Regex("", RegexOption.IGNORE_CASE)
    private val DAZN =
        Regex("""^\s*(next|live|end)\s*\|(.*)$""", RegexOption.IGNORE_CASE)
    private val ISO_DAY = Regex("")
    private val DMY_DAY = Regex("")
    private val GMT_TIME = Regex("", RegexOption.IGNORE_CASE)
    private val ESPN_PLUS = Regex("", RegexOption.IGNORE_CASE)
    private val PPV_ET = Regex("", RegexOption.IGNORE_CASE)

    // A numbered boxing row, e.g. "Boxing 16:"
    private val NUMBERED = Regex("""^\s*Boxing\s*\d+\s*:""", RegexOption.IGNORE_CASE)

    private val TRAILING_TIME = Regex("", RegexOption.IGNORE_CASE)

    private val BARE_TIME = Regex("", RegexOption.IGNORE_CASE)

    private val BRACKETS = Regex("")

    /** A bare clock time in a numbered row is London time. */
    private val UK: ZoneId = ZoneId.of("Europe/London")

    // A name alone proves nothing; the promotion is what a fight carries.
    private val PROMOTERS = listOf(
        " golden boy ", " queensberry ", " top rank ", " boxxer ", " probellum ",
        " eye of the tiger ", "", " premier boxing champions ",
        " most valuable promotions ", " wasserman ", " salita ", " sauerland ",
        " ring magazine ", "", " mtk global ", " no limit ", " dragon fire ",
    )

    // Segments the program run in a channel's venue line
    private val SEGMENT_PRELIMS = listOf(" prelims ", " prelim ", " preliminaries ", " undercard ")
    private val SEGMENT_MAIN = listOf(" main card ", " main event ")

    // A channel carrying another language is demoted below a present slot but
    // not hidden: if only it carries the fight, it is still the one to watch.
    private val OTHER_LANGUAGE = listOf(
        "", "", " espanol ", " spanish ", " francais ",
        " french ", " deutsch ", " portugues ",
    )

    // Restricted cards, kept apart from open ones
    private val WOMEN = listOf(" women ", " womens ", " female ")
    private val AMATEUR = listOf(" amateur ", " amateurs ",
        " olympic ", "", " golden gloves ", " youth ", " junior ", " juniors ", " schoolboys ")

    // Other sports that share the feed
    private val OTHER_SPORTS = listOf(
        " soccer ", " football ", " basketball ", " hockey ", " baseball ",
        " softball ", " tennis ", "", " cricket ", " rugby ",
        " volleyball ", "", "", "", "",
        "", "", "", " darts ", " snooker ",
    )

    // Suffixes that are not surnames
    private val SUFFIXES = setOf("", "", "ii", "iii", "")

    // The fight behind one channel row
    class Slot(
        val channel: Channel,
        val headliner: String, // the fight, as fight() reads it
        val key: String,       // the surnames, for crowding
        val segment: String,   // "Prelims" or ""
        val promoter: String,  // who promotes it, as the EPG names them
        val start: Instant?,   // when it is on, once known
        val status: Status,    // what the row claims about right now
        val restricted: String,// "women", "amateur" or ""
    )

    enum class Status { NEXT, LIVE, END, NONE }

    private class Parsed(
        val from: List<Channel>,
        val creators: List<Slot>,
        val index: Map<String, List<Channel>>,
    ) {
        // one channel row carries one fight; an event is the grouping of these
        val byChannel = creators.associateBy { it.channel }
    }

    // The parse of the last channel list seen
    @Volatile
    private var parsed: Parsed? = null

    val IDLE_EVERY: Duration = Duration.ofMinutes(1)

    private fun parse(channels: List<Channel>): Parsed {
        val slots = ArrayList<Slot>()

        // word -> vs-rows containing it
        val index = HashMap<String, MutableList<Channel>>()
        for (c in channels) {
            if (!VS.containsMatchIn(c.name)) continue
            for (word in c.norm.trim().split(' ')) {
                if (word.length < 2) continue
                index.getOrPut(word) { ArrayList() }.add(c)
            }
            read(c)?.let(slots::add)
        }
        return Parsed(channels, slots, index)
    }

    /** The fight on this row, or null. */
    fun read(c: Channel): Slot? {
        // Tested on the fight itself, not the promotion's blurb.
        val body = body(c)
        if (League.BOXING.rejectWords.any { w -> body.contains(w) || c.catNorm.contains(w) }) return null
        if (OTHER_SPORTS.any { w -> body.contains(w) }) return null

        DAZN.find(c.name)?.let { m ->
            return dazn(c, m.groupValues[1], m.groupValues[2])
        }
        ESPN_PLUS.find(c.name)?.let { m ->
            val g = m.groupValues
            val start = runCatching {
                LocalDate.of(g[2].toInt(), g[3].toInt(), g[4].toInt())
                    .atTime(g[5].toInt(), g[6].toInt())
                    .atZone(US_EASTERN)
                    .toInstant()
            }.getOrNull()
            return slot(c, g[1].substringBefore(" (").trim(), "ESPN+", start ?: return null, Status.NONE)
        }
        PPV_ET.find(c.name)?.let { m ->
            val g = m.groupValues
            // the listing merges the event title with its lineup; only the
            // fight is wanted. No vs, nothing to show.
            val words = g[1].split('|')
            if (!isBoxing(Text.norm(g[1]))) return null
            val start = monthDay(g[2].toInt(), g[3].toInt(), g[4].toInt(), g[5].toInt(), g[6], US_EASTERN)
                ?: return null
            val bout = words.firstOrNull { VS.containsMatchIn(it) }?.trim()
                ?: return null
            // the first boxing part that is not the fight names the promoter
            val promoter = words.firstOrNull {
                !VS.containsMatchIn(it) && isBoxing(Text.norm(it))
            }?.trim() ?: ""
            return slot(c, bout, promoter.ifEmpty { "" }, start, Status.NONE)
        }
        return null
    }

    private fun dazn(c: Channel, word: String, rest: String): Slot? {
        val status = when (word.lowercase()) {
            "next" -> Status.NEXT
            "live" -> Status.LIVE
            else -> Status.END
        }
        val parts = rest.split('|').map { it.trim() }
        val dayAt = parts.indexOfFirst { ISO_DAY.matches(it) || DMY_DAY.matches(it) }
        // the venue sits just before the day, or second when the day comes
        // too early or not at all
        val venueAt = if (dayAt >= 2) dayAt - 1 else 1
        val venue = parts.getOrNull(venueAt)
            ?.takeUnless { it.contains("EXCLUSIVE", ignoreCase = true) }.orEmpty()

        // without a boxing venue line the row is not boxing
        if (!isBoxing(Text.norm(venue))) return null

        val headline = parts.take(venueAt).firstOrNull { VS.containsMatchIn(it) } ?: return null

        // without a day only a live row is kept, with no start
        if (dayAt < 0) {
            if (status != Status.LIVE) return null
            return slot(c, headline, venue, null, status)
        }

        val day = dateIn(parts[dayAt]) ?: return null
        val gmt = parts.getOrNull(dayAt + 1) ?: return null
        val clock = GMT_TIME.find(gmt) ?: return null
        val g = clock.groupValues
        val start = runCatching { day.atTime(g[1].toInt(), g[2].toInt()).toInstant(ZoneOffset.UTC) }
            .getOrNull() ?: return null
        return slot(c, headline, venue, start, status)
    }

    private fun slot(c: Channel, bout: String, promoter: String, start: Instant?, status: Status): Slot? {
        val (headliner, segment) = fight(bout) ?: return null
        val names = surnames(headliner) ?: return null
        return Slot(c, headliner, names.sorted().joinToString(" "), segment, promoter, start, status, restrictedOf(c.norm))
    }

    // ---- Names ----------------------------------------------------------

    /**
     * The fight in a title, its two sides with brackets and trailing times
     * removed, and its segment; null when no part of the title is a fight.
     */
    fun fight(title: String): Pair<String, String>? {
        val teams = title.split('|').map { it.trim() }
        val fixture = teams.firstOrNull { VS.containsMatchIn(it) } ?: return null
        val sides = VS.split(BRACKETS.replace(fixture, ""))
            .map { it.replace(TRAILING_TIME, "").trim() }
        if (sides.size != 2) return null
        // a side with no name is not a bout
        if (sides.any { it.isEmpty() }) return null
        val norm = Text.norm(title)
        val segment = if (SEGMENT_PRELIMS.any { p -> norm.contains(p) }) PRELIMS else ""
        return sides[0] + "" + sides[1] to segment
    }

    fun surnames(fight: String): List<String>? {
        val sides = VS.split(fight)
        if (sides.size != 2) return null
        val out = ArrayList<String>()
        for (side in sides) {
            val norm = Text.norm(side)
            // the last word that is not a suffix is the surname
            val words = norm.trim().split(' ').filter { it.isNotEmpty() }
            val surname = words.lastOrNull { it !in SUFFIXES } ?: return null
            out.add(surname)
        }
        // a one-letter surname is too loose to match on
        if (out.any { it.length < 2 }) return null
        // the same surname on both sides is not a fight
        if (out[0] == out[1]) return null
        return out
    }

    /** The fight as shown: an all-capitals name is title-cased. */
    fun display(fight: String): String {
        if (fight != fight.uppercase()) return fight
        return fight.lowercase(Locale.ENGLISH).split(' ').joinToString(" ") { word ->
            if (word != "" && word.isNotEmpty()) {
                word[0].titlecase(Locale.ENGLISH) + word.substring(1)
            } else {
                word
            }
        }
    }

    // A DAZN row is read only up to its EXCLUSIVE tag
    private fun body(c: Channel): String {
        if (!DAZN.containsMatchIn(c.name)) return c.norm
        val idx = c.name.indexOf("EXCLUSIVE", ignoreCase = true)
        return if (idx > 0) Text.norm(c.name.substring(0, idx)) else c.norm
    }

    private fun isBoxing(n: String): Boolean =
        n.contains(" boxing ") || PROMOTERS.any { n.contains(it) }

    private fun restrictedOf(n: String): String = when {
        WOMEN.any { n.contains(it) } -> "women"
        AMATEUR.any { n.contains(it) } -> "amateur"
        else -> ""
    }

    // ---- Timing ---------------------------------------------------------

    private fun status(name: String): Status =
        when (DAZN.find(name)?.groupValues?.get(1)?.lowercase()) {
            "next" -> Status.NEXT
            "live" -> Status.LIVE
            "end" -> Status.END
            else -> Status.NONE
        }

    private fun times(c: Channel, now: Instant): List<Instant> {
        // The row's own fight start comes first
        read(c)?.start?.let { return listOf(it) }
        slot(c)?.let { return listOf(it) }
        SlotTimes.read(c.name, c.catNorm, now).let { if (it.isNotEmpty()) return it }
        // Otherwise only a numbered row's bare clock time counts, tried on the
        // days around now.
        if (!NUMBERED.containsMatchIn(c.name)) return emptyList()
        val time = BARE_TIME.find(BRACKETS.replace(c.name, "")) ?: return emptyList()
        val g = time.groupValues
        // No minutes and no suffix is no time
        if (g[2].isEmpty() && g[3].isEmpty()) return emptyList()
        val local = clock(g[1].toInt(), g[2].ifEmpty { "0" }.toInt(), g[3]) ?: return emptyList()
        val day = now.atZone(UK).toLocalDate()
        return (-1L..1L).map { day.plusDays(it).atTime(local).atZone(UK).toInstant() }
    }

    // The start a DAZN row gives, if any
    private fun slot(c: Channel): Instant? {
        val m = DAZN.find(c.name) ?: return null
        val parts = m.groupValues[2].split('|').map { it.trim() }
        val dayAt = parts.indexOfFirst { ISO_DAY.matches(it) || DMY_DAY.matches(it) }
        if (dayAt < 0) return null
        val day = dateIn(parts[dayAt]) ?: return null
        val gmt = parts.getOrNull(dayAt + 1) ?: return null
        val clock = GMT_TIME.find(gmt) ?: return null
        val g = clock.groupValues
        return runCatching {
            day.atTime(g[1].toInt(), g[2].toInt()).toInstant(ZoneOffset.UTC)
        }.getOrNull()
    }

    private fun dateOf(year: String, month: String, day: String): LocalDate? =
        runCatching { LocalDate.of(year.toInt(), month.toInt(), day.toInt()) }.getOrNull()

    private fun dateIn(s: String): LocalDate? {
        ISO_DAY.find(s)?.groupValues?.let { dateOf(it[1], it[2], it[3])?.let { d -> return d } }
        DMY_DAY.find(s)?.groupValues?.let { return dateOf(it[3], it[2], it[1]) }
        return null
    }

    private fun clock(hour: Int, minute: Int, suffix: String): LocalTime? {
        val h = when (suffix.lowercase()) {
            "" -> if (hour in 1..12) hour % 12 else return null
            "" -> if (hour in 1..12) hour % 12 + 12 else return null
            else -> hour
        }
        return if (h in 0..23 && minute in 0..59) LocalTime.of(h, minute) else null
    }

    // The date has no year; the year that brings it closest to today is taken.
    private fun monthDay(month: Int, day: Int, hour: Int, minute: Int, suffix: String, zone: ZoneId): Instant? {
        val local = clock(hour, minute, suffix) ?: return null
        val today = LocalDate.now(zone)
        val date = ((today.year - 1)..(today.year + 1))
            .mapNotNull { year -> runCatching { LocalDate.of(year, month, day) }.getOrNull() }
            .minByOrNull { kotlin.math.abs(ChronoUnit.DAYS.between(today, it)) }
            ?: return null
        return date.atTime(local).atZone(zone).toInstant()
    }
}
