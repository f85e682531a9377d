package com.taldeno.gameday.walls

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.US_EASTERN
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Pure parsers: season feeds → [LeagueCalendar], matchday walls, and F1 weekends. */
object WallCalendars {

    fun parse(league: League, root: JsonObject, now: Instant = Instant.now()): LeagueCalendar? {
        val season = root["leagues"]?.let { it as? JsonArray }?.firstOrNull() as? JsonObject ?: return null
        // A missing or non-numeric year becomes 0 instead of failing the parse.
        val year = season["season"]?.let { it as? JsonObject }?.let { str(it, "year") }?.toIntOrNull() ?: 0

        val calendar = season["calendar"] as? JsonArray
        val preseason = mutableListOf<String>()
        val entries = mutableListOf<CalEntry>()
        fun entry(o: JsonObject, group: String?, groupValue: String?): CalEntry? {
            // When there is no "id", the id is taken from the $ref path, so ".../events/401547"
            // gives "401547".
            val ref = o["event"]?.let { (it as? JsonObject)?.let { e -> str(e, "\$ref") } }
            return CalEntry(
                label = str(o, "label") ?: return null,
                start = instant(str(o, "startDate")) ?: return null,
                end = instant(str(o, "endDate")) ?: return null,
                id = str(o, "id") ?: ref?.let { mEventId.find(it)?.groupValues?.get(1) },
                group = group,
                groupValue = groupValue,
                value = str(o, "value"),
            )
        }
        // Bare strings in the calendar are preseason days. take(10) cuts a timestamp down to
        // yyyy-MM-dd, and anything that does not match that form is dropped.
        for (e in calendar.orEmpty()) when (e) {
            is JsonPrimitive -> e.contentOrNull?.take(10)?.let { if (mDay.matches(it)) preseason.add(it) }
            is JsonObject -> {
                // An object with "entries" is a group whose label and value are copied onto each
                // child. Any other object is a single entry.
                val inner = e["entries"] as? JsonArray
                if (inner != null) {
                    val group = str(e, "label"); val groupValue = str(e, "value")
                    for (x in inner) (x as? JsonObject)?.let { entry(it, group, groupValue)?.let(entries::add) }
                } else entry(e, null, null)?.let(entries::add)
            }
            else -> {}
        }

        // Full-season fixture list — tennis only.
        val fixtures = if (!league.isTennis) emptyList() else
            (root["events"] as? JsonArray).orEmpty().mapNotNull { e ->
                val o = e as? JsonObject ?: return@mapNotNull null
                CalEntry(
                    label = str(o, "name") ?: return@mapNotNull null,
                    start = instant(str(o, "date")) ?: return@mapNotNull null,
                    end = instant(str(o, "endDate")) ?: return@mapNotNull null,
                    id = str(o, "id"),
                    major = str(o, "major") == "true",
                    venue = o["venue"]?.let { (it as? JsonObject)?.let { v -> str(v, "displayName") } },
                )
            }
        // Null is returned only when all three sources are empty. Any one of them alone is enough
        // to build a calendar.
        if (preseason.isEmpty() && entries.isEmpty() && fixtures.isEmpty()) return null
        return LeagueCalendar(league, year, entries, preseason.distinct().sorted(), fixtures, now.toEpochMilli())
    }

    /** Sessions of one F1 event, sorted by start; null if there are none. */
    fun f1Weekend(eventId: String, root: JsonObject, now: Instant = Instant.now()): F1Weekend? {
        val sessions = (root["competitions"] as? JsonArray).orEmpty().mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            val type = o["type"]?.let { it as? JsonObject }?.let { str(it, "abbreviation") } ?: return@mapNotNull null
            val at = instant(str(o, "date")) ?: return@mapNotNull null
            F1Weekend.F1Session(type, at)
        }.sortedBy { it.start }
        // Null is returned when no session has both a type abbreviation and a parsable date.
        if (sessions.isEmpty()) return null
        return F1Weekend(eventId, str(root, "name").orEmpty(), sessions, now.toEpochMilli())
    }

    /** Earliest start where ≥3 games begin within [GameWalls.SOON] of it, paired with the
     *  number of distinct games. null if no three ever cluster together.
     */
    fun matchday(games: List<Game>): Pair<Instant, Int>? {
        // Games are deduplicated by id so a repeated game cannot make up a cluster of three on its
        // own.
        val starts = games.filterNot { it.isEventCard }.distinctBy { it.id }.map { it.start }.sorted()
        if (starts.isEmpty()) return null
        return starts.withIndex().firstNotNullOfOrNull { (i, first) ->
            val bucket = starts.drop(i).count { it <= first + GameWalls.SOON }
            // The count paired with the start is every distinct non-event-card game in the pool,
            // not just the size of the bucket.
            if (bucket >= 3) first to starts.size else null
        }
    }

    /** Matchdays of a pool, keyed by the US-Eastern date the games start; dates
     *  without a cluster are left out. */
    fun matchdays(games: List<Game>): Map<LocalDate, Pair<Instant, Int>> =
        games.filterNot { it.isEventCard }
            .groupBy { it.start.atZone(US_EASTERN).toLocalDate() }
            .mapNotNull { (date, pool) -> matchday(pool)?.let { date to it } }
            .toMap()

    /** Full label → display name: "Bahrain Grand Prix"→"Bahrain GP",
     *  "Australian Grand Prix"→"Australian GP", "Miami Grand Prix"→"Miami GP".
     *  A " in Malaysia" suffix is carried over to the end. */
    fun gpName(label: String): String {
        // The suffix is removed before matching places and added back at the end.
        val invoice = " in Malaysia"
        val base = label.replace(invoice, "").trim()
        // If the label has no " Grand Prix", the whole trimmed label is used as the place.
        val place = base.substringBefore(" Grand Prix", base).trim()
        // Known places keep their full name; any other name takes its final word.
        val places = listOf("United States", "Saudi Arabian", "Abu Dhabi", "Mexico City", "Las Vegas", "São Paulo", "Sao Paulo", "Barcelona-Catalunya", "Emilia Romagna", "Monaco", "Madrid")
        // The list is matched with endsWith, so "Abu Dhabi Grand Prix" becomes "Abu Dhabi GP"
        // rather than "Dhabi GP". Any other place keeps only its last word.
        val named = places.firstOrNull { place.endsWith(it, ignoreCase = true) } ?: place.split(' ').last()
        return "$named GP" + if (invoice in label) " in Malaysia" else ""
    }

    /** Age after which a fetched calendar counts as stale. */
    val STALE: Duration = Duration.ofDays(21)

    private val mDay = Regex("\\d{4}-\\d{2}-\\d{2}")
    private val mEventId = Regex("/events/(\\d+)")

    /**
     * A date without an offset, or one that cannot be parsed, gives null, and the entry that needs
     * it is skipped.
     */
    private fun instant(s: String?): Long? = s?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }

    private fun str(o: JsonObject, k: String): String? = (o[k] as? JsonPrimitive)?.contentOrNull
}
