package com.taldeno.gameday.sports

import com.taldeno.gameday.data.Programme
import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.Text
import com.taldeno.gameday.match.US_EASTERN
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Wrestling cards built from the channel feeds, plus the weekly shows and dated
 * events that are confirmed against a programme guide.
 */
object Wrestling {
    // Member fit weights: a slot with its own start time, and a slot marked live.
    private const val LIVE_SLOT = 2
    private const val MONTH = ""
    const val NETFLIX = "Netflix"
    const val NETFLIX_US = "Netflix (US)"
    private const val OWN_SLOT = 4

    // Last parse of the channel list, reused while the same list is passed in.
    @Volatile
    private var parsed: Parsed? = null

    val LEAGUES = setOf(League.WWE, League.AEW, League.WRESTLING)
    private val WWE = League.WWE
    private val AEW = League.AEW
    private val OTHER = League.WRESTLING

    /**
     * A show the playlists advertise. [names] are the normalised phrases, padded with
     * spaces, that identify it in a listing.
     *
     * [alone] when the show's own name is enough to tell its promotion.
     */
    class Show(
        val league: League,
        val key: String,
        val title: String,
        val names: List<String>,
        val weekly: Boolean = false,
        val alone: Boolean = false,
        /** How long the show runs when no feed announced its end. */
        val length: Duration = Duration.ofHours(4),
        /** The show by another name listings use, "Friday Night SmackDown". */
        val alias: String = "",
    )

    val SHOWS = listOf(
        ple(WWE, "WrestleMania", arrayOf("wrestlemania"), alone = true, minutes = 300L),
        ple(WWE, "Royal Rumble", arrayOf("royal rumble"), alone = true),
        ple(WWE, "Elimination Chamber", arrayOf("elimination chamber"), alone = true),
        ple(WWE, "SummerSlam", arrayOf("summerslam", "summer slam"), alone = true, minutes = 300L),
        ple(WWE, "Survivor Series", arrayOf("survivor series"), alone = true),
        ple(WWE, "Money in the Bank", arrayOf("money in the bank"), alone = true),
        ple(WWE, "Crown Jewel", arrayOf("crown jewel")),
        ple(WWE, "Backlash", arrayOf("backlash")),
        ple(WWE, "Night of Champions", arrayOf("night of champions")),
        ple(WWE, "Evolution", arrayOf("evolution")),
        ple(WWE, "Clash in Paris", arrayOf("clash in paris")),
        ple(WWE, "Wrestlepalooza", arrayOf("wrestlepalooza")),
        ple(WWE, "Bad Blood", arrayOf("bad blood")),
        ple(WWE, "King and Queen of the Ring", arrayOf("king and queen of the ring", "king of the ring", "queen of the ring")),
        Show(WWE, "snme", "WWE Saturday Night's Main Event", listOf(" saturday nights main event ", " snme "), alone = true, length = Duration.ofHours(3)),
        ple(WWE, "NXT Halloween Havoc", arrayOf("nxt halloween havoc", "halloween havoc"), minutes = 180L),
        ple(WWE, "NXT Deadline", arrayOf("nxt deadline"), minutes = 180L),
        ple(WWE, "NXT Vengeance Day", arrayOf("nxt vengeance day", "vengeance day"), minutes = 180L),
        ple(WWE, "NXT Stand & Deliver", arrayOf("nxt stand and deliver", "stand and deliver"), minutes = 180L),
        ple(WWE, "NXT Battleground", arrayOf("nxt battleground"), minutes = 180L),
        ple(WWE, "NXT Heatwave", arrayOf("nxt heatwave", "heatwave", "heat wave"), minutes = 180L),
        ple(WWE, "NXT No Mercy", arrayOf("nxt no mercy"), minutes = 180L),
        ple(WWE, "NXT Great American Bash", arrayOf("nxt great american bash", "great american bash"), minutes = 180L),
        ple(WWE, "NXT New Year's Evil", arrayOf("nxt new years evil", "new years evil"), minutes = 180L),
        Show(WWE, "smackdown", "WWE SmackDown", listOf(" smackdown ", " smack down "), weekly = true, alone = true, length = Duration.ofHours(2), alias = "Friday Night SmackDown"),
        Show(WWE, "", "", listOf(""), weekly = true, length = Duration.ofHours(2)),
        Show(WWE, "raw", "", listOf("", " monday night raw "), weekly = true, length = Duration.ofHours(3), alias = "Monday Night Raw"),
        ple(AEW, "All In", arrayOf("all in")),
        ple(AEW, "All Out", arrayOf("all out")),
        ple(AEW, "Full Gear", arrayOf("full gear")),
        ple(AEW, "Worlds End", arrayOf("worlds end", "world end")),
        ple(AEW, "Revolution", arrayOf("revolution")),
        ple(AEW, "Double or Nothing", arrayOf("double or nothing")),
        ple(AEW, "Forbidden Door", arrayOf("forbidden door")),
        ple(AEW, "Dynasty", arrayOf("dynasty")),
        ple(AEW, "WrestleDream", arrayOf("wrestledream", "wrestle dream")),
        ple(AEW, "Grand Slam", arrayOf("grand slam"), minutes = 180L),
        Show(AEW, "dynamite", "AEW Dynamite", listOf(" dynamite "), weekly = true, length = Duration.ofHours(2)),
        Show(AEW, "collision", "AEW Collision", listOf(" collision "), weekly = true, length = Duration.ofHours(2)),
        Show(AEW, "rampage", "AEW Rampage", listOf(" rampage "), weekly = true, length = Duration.ofHours(1)),
        ple(OTHER, "Bound for Glory", arrayOf("bound for glory"), alone = true, by = ""),
        ple(OTHER, "Slammiversary", arrayOf("slammiversary"), alone = true, by = ""),
        ple(OTHER, "Hard to Kill", arrayOf("hard to kill"), by = ""),
        ple(OTHER, "Wrestle Kingdom", arrayOf("wrestle kingdom"), true, 300L, ""),
        ple(OTHER, "Dominion", arrayOf("dominion"), by = ""),
        ple(OTHER, "Final Battle", arrayOf("final battle"), by = ""),
        Show(OTHER, "tna-impact", "", listOf(" impact "), weekly = true, length = Duration.ofHours(2), alias = "Thursday Night Impact"),
    )

    // Phrases in a normalised channel name that tell the promotion.
    private val PROMOTIONS = listOf(
        WWE to listOf(""),
        AEW to listOf("", " all elite wrestling "),
        OTHER to listOf("", "", "", "", "", "", "", "", "", "", "", ""),
    )

    /** A show that airs on a fixed weekday at a fixed US Eastern time, on [carriers]. */
    class Weekly(val show: String, val day: DayOfWeek, val at: LocalTime, val carriers: List<String>)

    val WEEKLY = listOf(
        Weekly("raw", DayOfWeek.MONDAY, LocalTime.of(20, 0), listOf(NETFLIX_US, NETFLIX)),
        Weekly("", DayOfWeek.TUESDAY, LocalTime.of(20, 0), listOf("The CW")),
        Weekly("dynamite", DayOfWeek.WEDNESDAY, LocalTime.of(20, 0), listOf("")),
        Weekly("tna-impact", DayOfWeek.THURSDAY, LocalTime.of(21, 0), listOf("")),
        Weekly("smackdown", DayOfWeek.FRIDAY, LocalTime.of(20, 0), listOf("USA Network")),
        Weekly("collision", DayOfWeek.SATURDAY, LocalTime.of(20, 0), listOf("")),
    )

    /** A one-off event at a fixed US Eastern date and time, on [carriers]. */
    class Dated(val show: String, val at: LocalDateTime, val carriers: List<String>)

    val EVENTS = listOf(
        Dated("survivor-series", LocalDateTime.of(2026, 11, 28, 18, 0), listOf(NETFLIX)),
    )

    /** Slots this close to the first of a night belong to the same night. */
    val SAME_NIGHT: Duration = Duration.ofHours(4)

    /** A card stands this far before its slot. */
    val AHEAD: Duration = Duration.ofDays(7)

    /** A card is kept this long after its show's length is over. */
    val KEPT: Duration = Duration.ofHours(3)

    // How far a guide programme's start may sit from the expected start.
    private val GUIDE_SLACK = Duration.ofMinutes(90)

    private val NOT_LIVE = listOf(" replay ", " encore ", " highlights ", " classic ", " classics ",
        " rerun ", " best of ", " recap ", " talk ", " countdown ", " kickoff ", " zero hour ")

    private val STATUS = Regex("""^\s*(next|live|ended|end|upcoming)\s*\|""", RegexOption.IGNORE_CASE)

    private val ISO_DAY = Regex("", RegexOption.IGNORE_CASE)
    private val DMY_DAY = Regex("", RegexOption.IGNORE_CASE)
    private val MONTHS = listOf("", "", "", "", "", "", "", "", "", "", "", "")
    private val DAY_MONTH_ZONE = Regex("", RegexOption.IGNORE_CASE)
    private val STAMP = Regex("")
    private val AT_MONTH = Regex("", RegexOption.IGNORE_CASE)
    private val PPV_ET = Regex("", RegexOption.IGNORE_CASE)
    private val NUMBERED = Regex("""\b(?:event|events|ppv)\s*\d{1,3}\b""", RegexOption.IGNORE_CASE)

    /** Zone abbreviations to their UTC offset in minutes. */
    private val ZONES = mapOf(
        "utc" to 0, "gmt" to 0, "" to 60, "" to 60, "cest" to 120,
        "" to -240, "" to -300, "" to -300, "" to -360, "" to -360,
        "" to -420, "" to -420, "" to -480, "" to -180, "" to -240,
        "" to -150, "" to -210, "awst" to 480, "acst" to 570, "" to 630,
        "aest" to 600, "" to 660, "" to 720, "" to 780,
    )

    private val STAN = ZoneOffset.ofHours(10)

    // Words that make a listing read like a match or a result rather than a show name.
    private val RESULT_WORD = Regex(
        """\s(?:vs?\.?|versus|def\.?|defeats?|beats?|wins?|won|retains?|retained|over|champion|title|match)\s""",
        RegexOption.IGNORE_CASE)

    /** A slot in the playlists. [event] is true when the slot has a time, a status or an event number. */
    class Slot(
        val channel: Channel,
        val show: Show,
        val start: Instant?,
        val status: Status,
        val event: Boolean,
    )

    enum class Status { NEXT, LIVE, END, NONE }

    private class Parsed(val from: List<Channel>, val at: Instant, val slots: List<Slot>)

    class Card(val game: Game, val members: List<Member>)

    class Member(val channel: Channel, val fit: Int)

    // First start seen for each card id whose slots carry no time; trimmed of entries
    // older than a week once it grows past 200.
    private val firstSeen = ConcurrentHashMap<String, Instant>()

    val IDLE_EVERY: Duration = Duration.ofMinutes(1)

    /** A premium live event: its key is the normalised title, its title led by [by]. */
    private fun ple(
        league: League,
        title: String,
        names: Array<String>,
        alone: Boolean = false,
        minutes: Long = 240L,
        by: String = league.short,
    ): Show = Show(
        league,
        Text.norm(title).trim().replace(' ', '-'),
        "$by $title",
        names.map { " $it " },
        alone = alone,
        length = Duration.ofMinutes(minutes),
    )

    fun show(key: String): Show? = SHOWS.firstOrNull { it.key == key }

    /** The fixed length of a listed show, read from the key inside a game's id. */
    fun length(g: Game): Duration =
        show(g.id.split(*charArrayOf()).getOrNull(1).orEmpty())?.length ?: Duration.ofHours(4)

    fun promotion(n: String): League? = PROMOTIONS.firstOrNull { (_, m) -> m.any { it in n } }?.first
        ?: SHOWS.firstOrNull { it.alone && it.names.any { m -> m in n } }?.league

    /** The known show of [league] that name [n] describes: the earliest match wins, the longer name on a tie. */
    fun showOf(n: String, league: League): Show? = SHOWS.asSequence()
        .filter { it.league == league }
        .flatMap { s -> s.names.asSequence().map { Triple(s, n.indexOf(it), it.length) } }
        .filter { it.second >= 0 }
        .minWithOrNull(compareBy<Triple<Show, Int, Int>> { it.second }.thenByDescending { it.third })
        ?.first

    fun read(c: Channel, now: Instant): Slot? {
        val s = body(c)
        val league = promotion(s) ?: return null
        if (league.rejectWords.any { it in s || it in c.catNorm }) return null
        val status = status(c.name)
        val start = start(c.name, now)
        val event = start != null || status != Status.NONE || NUMBERED.containsMatchIn(c.name)
        if (!event) return null
        val show = showOf(s, league) ?: fallback(c.name, league, start, status) ?: return null
        return Slot(c, show, start, status, event)
    }

    /**
     * A show made up from the part of a channel name that carries the promotion's tag,
     * for a timed or live slot that names no known show.
     */
    private fun fallback(s: String, league: League, at: Instant?, status: Status): Show? {
        if (at == null && status != Status.LIVE) return null
        val parts = s.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
        val promo = PROMOTIONS.first { it.first == league }.second
        val part = parts.firstOrNull { p -> val pn = Text.norm(p); promo.any { it in pn } } ?: return null
        val rest = Regex("""^\s*(?:PPV EVENT|LIVE EVENT|EVENT)\s*\d+\s*[-:]\s*""", RegexOption.IGNORE_CASE)
            .replace(
                part.replace(STAMP, "").replace(PPV_ET, "").replace(Regex(""), "").replace(Regex(""), ""),
                "",
            ).split(":", " - ", "").first().trim()
        if (RESULT_WORD.containsMatchIn(" $rest ")) {
            // A match or result line: the card is just the promotion's live event.
            return promo.firstOrNull { Text.norm(rest).contains(it) }?.trim()?.uppercase(Locale.ENGLISH)?.let { tag ->
                Show(
                    league,
                    tag.lowercase(Locale.ENGLISH).replace(' ', '-') + "-event",
                    "$tag live event",
                    listOf(" ${tag.lowercase(Locale.ENGLISH)} "),
                )
            }
        }
        var label = Regex("", RegexOption.IGNORE_CASE).replace(rest, "").trim()
        if (label.isEmpty()) return null
        if (label == label.uppercase(Locale.ROOT)) {
            // All caps: title-case each word, keeping the listed words upper case.
            label = label.lowercase(Locale.ENGLISH).split(*charArrayOf()).joinToString(" ") { w ->
                if (w in setOf("", "", "", "", "", "", "", "", "", "")) {
                    w.uppercase(Locale.ENGLISH)
                } else if (w.isNotEmpty()) {
                    w[0].titlecase(Locale.ENGLISH) + w.substring(1)
                } else {
                    w
                }
            }
        }
        val norm = Text.norm(label)
        val key = norm.trim().replace(' ', '-')
        if (key.isEmpty()) return null
        if (promo.none { it in norm }) return null
        var bare = norm
        for (tag in promo) bare = bare.replace(tag, " ")
        // Nothing but the promotion's tag is no show.
        if (bare.isBlank()) return null
        return Show(league, key, label, listOf(norm))
    }

    // The channel name up to an "EXCLUSIVE" marker, normalised.
    private fun body(c: Channel): String {
        val i = c.name.indexOf("EXCLUSIVE", ignoreCase = true)
        return if (i > 0) Text.norm(c.name.substring(0, i)) else c.norm
    }

    fun status(name: String): Status = when (STATUS.find(name)?.groupValues?.get(1)?.lowercase(Locale.ROOT)) {
        "end", "ended" -> Status.END
        "live" -> Status.LIVE
        "next", "upcoming" -> Status.NEXT
        else -> Status.NONE
    }

    /** The start time a channel name spells out, in the first format that matches. */
    fun start(name: String, now: Instant): Instant? {
        ISO_DAY.find(name)?.destructured?.let { (y, mo, d, h, mi) ->
            return at(y.toInt(), mo.toInt(), d.toInt(), h.toInt(), mi.toInt(), ZoneOffset.UTC)
        }
        DMY_DAY.find(name)?.destructured?.let { (d, mo, y, h, mi) ->
            return at(y.toInt(), mo.toInt(), d.toInt(), h.toInt(), mi.toInt(), ZoneOffset.UTC)
        }
        DAY_MONTH_ZONE.find(name)?.destructured?.let { (d, mon, h, mi, zone) ->
            val offset = ZONES[zone.lowercase(Locale.ROOT)]?.let { ZoneOffset.ofTotalSeconds(it * 60) } ?: return null
            return nearest(MONTHS.indexOf(mon.lowercase(Locale.ROOT)) + 1, d.toInt(), h.toInt(), mi.toInt(), offset, now)
        }
        STAMP.find(name)?.destructured?.let { (y, mo, d, h, mi) ->
            val zone: ZoneId = if (" stan " in Text.norm(name)) STAN else US_EASTERN
            return at(y.toInt(), mo.toInt(), d.toInt(), h.toInt(), mi.toInt(), zone)
        }
        AT_MONTH.find(name)?.destructured?.let { (mon, d, h, mi, half) ->
            val hour = clock(h.toInt(), half) ?: return null
            return nearest(MONTHS.indexOf(mon.lowercase(Locale.ROOT)) + 1, d.toInt(), hour, mi.toInt(), US_EASTERN, now)
        }
        PPV_ET.find(name)?.destructured?.let { (mo, d, h, mi, half) ->
            val hour = clock(h.toInt(), half)
            if (hour != null) {
                return nearest(mo.toInt(), d.toInt(), hour, mi.toInt(), US_EASTERN, now)
            }
        }
        return null
    }

    // A 12-hour clock reading to 24-hour; null for an hour past 23.
    private fun clock(h: Int, half: String): Int? = when {
        h > 12 -> h.takeIf { it < 24 }
        half.equals("", ignoreCase = true) -> if (h != 12) 12 + h else 12
        half.equals("", ignoreCase = true) -> if (h == 12) 0 else h
        else -> h
    }

    private fun at(year: Int, month: Int, day: Int, hour: Int, minute: Int, zone: ZoneId): Instant? =
        runCatching { LocalDate.of(year, month, day).atTime(hour, minute).atZone(zone).toInstant() }.getOrNull()

    // A yearless date placed in whichever of last, this or next year lies closest to now.
    private fun nearest(month: Int, day: Int, hour: Int, minute: Int, zone: ZoneId, now: Instant): Instant? {
        val year = now.atZone(zone).year
        return (year - 1..year + 1).mapNotNull { at(it, month, day, hour, minute, zone) }
            .minByOrNull { Duration.between(it, now).abs() }
    }

    fun cards(
        channels: List<Channel>,
        now: Instant,
        carriers: (String) -> List<Channel> = { emptyList() },
        guide: (Channel) -> List<Programme>? = { null },
    ): List<Card> {
        val parse = parsed?.takeIf { it.from === channels && Duration.between(it.at, now).abs() < Duration.ofHours(6) }
            ?: Parsed(channels, now, channels.mapNotNull { read(it, now) }).also { parsed = it }

        val building = HashMap<String, Building>()
        parse.slots.filter { it.start != null || it.status == Status.LIVE }
            .groupBy { it.show.key to it.show.league }
            .values.forEach { group ->
                for (night in nights(group)) {
                    val first = night.mapNotNull { it.start }.minOrNull()
                    val stamp = first ?: now.truncatedTo(ChronoUnit.MINUTES)
                    val show = night.first().show
                    val cardId = id(show, stamp)
                    // Untimed nights keep the start they were first seen with.
                    val start = if (first != null) first.also { firstSeen[cardId] = it } else firstSeen.getOrPut(cardId) { stamp }
                    val b = building.getOrPut(cardId) { Building(cardId, show, start) }
                    b.start = minOf(b.start, start)
                    b.slots.addAll(night)
                }
            }

        for ((show, start, names) in scheduled(now)) {
            val cardId = id(show, start)
            val on = names.filter { carried(carriers(it), show, start, guide) }
            if (on.isNotEmpty()) {
                val b = building.getOrPut(cardId) { Building(cardId, show, start) }
                b.carriers.addAll(on)
                b.scheduled = true
            }
        }

        // Untimed, unmarked slots join the earliest running or upcoming card of their show.
        for (slot in parse.slots) {
            if (slot.start == null && slot.status != Status.LIVE && slot.status != Status.END) {
                building.values
                    .filter { it.show.key == slot.show.key && it.show.league == slot.show.league }
                    .filter { now < it.start + it.show.length && it.start < now + SAME_NIGHT }
                    .minByOrNull { it.start }
                    ?.joiners?.add(slot)
            }
        }

        if (firstSeen.size > 200) {
            firstSeen.entries.removeIf { it.value < now.minus(Duration.ofDays(7)) }
        }

        return building.values.mapNotNull { it.card(now) }.sortedBy { it.game.start }
    }

    /** Weekly shows and dated events whose night falls in the card window around [now]. */
    fun scheduled(now: Instant): List<Triple<Show, Instant, List<String>>> {
        val list = ArrayList<Triple<Show, Instant, List<String>>>()
        val today = now.atZone(US_EASTERN).toLocalDate()
        for (weekly in WEEKLY) {
            val show = show(weekly.show) ?: continue
            for (d in -1L until 8L) {
                val day = today.plusDays(d)
                if (day.dayOfWeek == weekly.day) {
                    val start = day.atTime(weekly.at).atZone(US_EASTERN).toInstant()
                    if (inWindow(start, show, now)) list.add(Triple(show, start, weekly.carriers))
                }
            }
        }
        for (dated in EVENTS) {
            val show = show(dated.show) ?: continue
            val start = dated.at.atZone(US_EASTERN).toInstant()
            if (inWindow(start, show, now)) list.add(Triple(show, start, dated.carriers))
        }
        return list
    }

    private fun inWindow(start: Instant, show: Show, now: Instant): Boolean =
        start < now + AHEAD && start + show.length + KEPT > now

    /**
     * Whether a carrier's channels air the show: true when a guide names it near [start],
     * or when no guide lists anything at that time; false when there are no channels.
     */
    fun carried(
        channels: List<Channel>,
        show: Show,
        start: Instant,
        guide: (Channel) -> List<Programme>?,
    ): Boolean {
        if (channels.isEmpty()) return false
        var listed = false
        for (channel in channels) {
            val list = guide(channel) ?: continue
            val around = list.filter {
                it.start > 0L && it.start < (start + show.length).epochSecond && it.stop > start.epochSecond
            }
            if (around.isNotEmpty()) {
                if (around.any { names(it, show, start) }) return true
                listed = true
            }
        }
        return !listed
    }

    /** Whether a live (not replay) programme names the show and starts near [start]. */
    fun names(p: Programme, show: Show, start: Instant): Boolean {
        val t = Text.norm(p.title)
        if (NOT_LIVE.any { it in t }) return false
        return show.names.any { it in t } &&
            Duration.between(Instant.ofEpochSecond(p.start), start).abs() <= GUIDE_SLACK
    }

    fun id(show: Show, start: Instant): String =
        "${show.league.name}:${show.key}:${start.atZone(US_EASTERN).toLocalDate()}"

    // Timed slots grouped into nights; untimed ones go to the live night, or form their own.
    private fun nights(slots: List<Slot>): List<List<Slot>> {
        val out = ArrayList<MutableList<Slot>>()
        for (slot in slots.filter { it.start != null }.sortedBy { it.start }) {
            val last = out.lastOrNull()
            if (last != null && Duration.between(last.first().start!!, slot.start!!) <= SAME_NIGHT) {
                last.add(slot)
            } else {
                out.add(mutableListOf(slot))
            }
        }
        val untimed = slots.filter { it.start == null }
        if (untimed.isNotEmpty()) {
            val live = out.firstOrNull { n -> n.any { it.status == Status.LIVE } }
            if (live != null) live.addAll(untimed) else out.add(untimed.toMutableList())
        }
        return out
    }

    private class Building(val id: String, val show: Show, var start: Instant) {
        val slots = ArrayList<Slot>()
        val joiners = ArrayList<Slot>()
        val carriers = LinkedHashSet<String>()
        var scheduled = false

        fun card(now: Instant): Card? {
            val end = start + show.length
            val live = slots.any { it.status == Status.LIVE }
            if (start >= now + AHEAD || !(live || end + KEPT > now)) return null
            val state = when {
                slots.isNotEmpty() && slots.all { it.status == Status.END } && !scheduled -> GameState.POST
                live -> GameState.LIVE
                now < start -> GameState.PRE
                now < end -> GameState.LIVE
                else -> GameState.POST
            }
            val members = (slots.filter { it.status != Status.END } + joiners)
                .distinctBy { it.channel.id }
                .map {
                    Member(
                        it.channel,
                        (if (it.start != null) OWN_SLOT else 0) + (if (it.status == Status.LIVE) LIVE_SLOT else 0),
                    )
                }
            if (members.isEmpty() && carriers.isEmpty()) return null
            val where = carriers.firstOrNull()?.let { if (it == NETFLIX_US) NETFLIX else it }
                ?: if (show.weekly) "Weekly show" else "Live event"
            val game = Game(
                id, show.league, start, state, "", null, null, null, null, carriers.toList(),
                title = show.title,
                subtitle = where,
                eventName = show.alias,
            )
            return Card(game, members)
        }
    }
}
