/*
 * Turns two cricket JSON feeds into Game objects. header() walks a sports/leagues/events tree and,
 * for each event, records a Venue (UTC offset and match length) keyed by the feed's event id.
 * board() reads a flat events list and reuses those venues, or estimates one from the start time
 * when an id is missing. Both pass each event through classify() to choose a League, dropping
 * events that get null, and then build the model through team() and game(). To give board() the
 * real venue data, call header() first and pass its venues map.
 */
package com.taldeno.gameday.sports

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.Team
import com.taldeno.gameday.match.Text
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object CricketEspn {

    /** UTC offset of a match venue and the number of days the match spans. */
    data class Venue(val offset: ZoneOffset, val days: Int)

    /**
     * games pairs each Game with the feed's league id; venues is keyed by the raw event id, not
     * the league-prefixed Game id, so board() can look it up directly.
     */
    class Header(
        val games: List<Pair<String, Game>>,
        val venues: Map<String, Venue>,
    )

    /**
     * Only the first entry of "sports" is read. Events without an id, a parseable date or a
     * recognised league are skipped, and an exception inside one event is absorbed by runCatching
     * so the rest of the feed still parses.
     */
    fun header(root: JsonObject, at: Instant): Header {
        val games = mutableListOf<Pair<String, Game>>()
        val venues = HashMap<String, Venue>()
        for (l in (arr(root, "sports")?.firstOrNull() as? JsonObject)?.let { arr(it, "leagues") } ?: emptyList()) {
            val league = (l as? JsonObject) ?: continue
            val leagueId = str(league, "id") ?: continue
            // A missing name becomes "", which leaves classify() to decide from the international
            // flag and team names alone.
            val series = str(league, "name") ?: ""
            for (e in arr(league, "events") ?: emptyList()) {
                val ev = (e as? JsonObject) ?: continue
                runCatching {
                    val id = str(ev, "id") ?: return@runCatching
                    val utc = instant(str(ev, "date") ?: return@runCatching)
                    val cls = obj(ev, "class")
                    val comps = (arr(ev, "competitors") ?: emptyList()).filterIsInstance<JsonObject>()
                    val lg = classify(series, international(cls), comps.map { str(it, "displayName") ?: "" })
                        ?: return@runCatching
                    val status = obj(ev, "fullStatus")
                    // Tries the venue's current clock against at, then a stated start time against
                    // utc, then a default local start.
                    val offset = offset(
                        status?.let { str(it, "presentLocalTime") },
                        at, notes(ev, "hoursofplay"), status?.let { str(it, "summary") }, utc,
                    )
                    val days = days(notes(ev, "matchdays"), cls)
                    val venue = Venue(offset, days)
                    // The venue is stored before the Game is built, so it stays in the map even if
                    // a later step in this event throws.
                    venues[id] = venue
                    // When no competitor is marked home or away, the first competitor is taken as
                    // home and the second as away.
                    val home = comps.firstOrNull { str(it, "homeAway") == "home" } ?: comps.getOrNull(0)
                    val away = comps.firstOrNull { str(it, "homeAway") == "away" } ?: comps.getOrNull(1)
                    // Falls back to the event's own status string when fullStatus has no type
                    // state.
                    val state = status?.let { obj(it, "type") }?.let { str(it, "state") } ?: str(ev, "status")
                    val desc = status?.let { obj(it, "type") }?.let { str(it, "description") } ?: str(ev, "summary")
                    games += leagueId to game(
                        lg, id, utc, state, desc,
                        away?.let {
                            team(lg, str(it, "id"), str(it, "displayName"), null,
                                str(it, "abbreviation"), str(it, "logo"), str(it, "color"))
                        },
                        home?.let {
                            team(lg, str(it, "id"), str(it, "displayName"), null,
                                str(it, "abbreviation"), str(it, "logo"), str(it, "color"))
                        },
                        away?.let { str(it, "score") }, home?.let { str(it, "score") },
                        str(ev, "title"), series, cls?.let { str(it, "generalClassCard") },
                        str(ev, "location")?.substringAfterLast(",")?.trim(),
                        null,
                        venue,
                    )
                }
            }
        }
        return Header(games, venues)
    }

    /** Parses a scoreboard feed, using [venues] from the header feed where known. */
    fun board(root: JsonObject, venues: Map<String, Venue>, at: Instant): List<Game> {
        // The first league's name is used as the series for every event in the feed.
        val series = (arr(root, "leagues")?.firstOrNull() as? JsonObject)?.let { str(it, "name") } ?: ""
        val events = arr(root, "events") ?: emptyList()
        return events.mapNotNull { e ->
            runCatching {
                // These returns leave the mapNotNull lambda with null, and getOrNull turns any
                // thrown exception into null too, so each event is dropped on its own.
                val ev = (e as? JsonObject) ?: return@mapNotNull null
                val id = str(ev, "id") ?: return@mapNotNull null
                val comp = (arr(ev, "competitions")?.firstOrNull() as? JsonObject) ?: return@mapNotNull null
                val utc = instant(str(ev, "date") ?: str(comp, "date") ?: return@mapNotNull null)
                val cls = obj(comp, "class")
                val comps = (arr(comp, "competitors") ?: emptyList()).filterIsInstance<JsonObject>()
                val league = classify(series, international(cls), comps.map { c -> obj(c, "team")?.let { str(it, "displayName") } ?: "" })
                    ?: return@mapNotNull null
                val status = obj(comp, "status") ?: obj(ev, "status")
                // Without a header venue, the offset assumes a 10:30 local start and the length
                // comes only from the class card.
                val venue = venues[id] ?: Venue(offset(null, at, null, null, utc), days(null, cls))
                val home = comps.firstOrNull { str(it, "homeAway") == "home" } ?: comps.getOrNull(0)
                val away = comps.firstOrNull { str(it, "homeAway") == "away" } ?: comps.getOrNull(1)
                val address = obj(comp, "venue")?.let { obj(it, "address") }
                fun side(c: JsonObject?) = c?.let { obj(it, "team") }
                    ?.let { team(league, str(it, "id"), str(it, "displayName"), str(it, "shortDisplayName"), str(it, "abbreviation"), str(it, "logo"), str(it, "color")) }
                game(
                    league, id, utc,
                    status?.let { obj(it, "type") }?.let { str(it, "state") },
                    status?.let { obj(it, "type") }?.let { str(it, "description") },
                    side(away), side(home),
                    away?.let { str(it, "score") }, home?.let { str(it, "score") },
                    str(comp, "description"), series, cls?.let { str(it, "generalClassCard") },
                    address?.let { str(it, "city") }, address?.let { str(it, "country") },
                    venue,
                )
            }.getOrNull()
        }
    }

    // --- Classification -----------------------------------------------------------------

    fun classify(series: String, international: Boolean, teams: List<String>): League? {
        // The checks look for space-bounded tokens such as " australia ", so they depend on
        // Text.norm producing text in that form.
        val s = Text.norm(series)
        val womens = " women" in s || " wbbl " in s || teams.any { " women" in Text.norm(it) }
        // Big Bash is matched before the international test, so these domestic series are kept,
        // and the women's flag picks WBBL over BBL.
        if (" big bash " in s || " bbl " in s || " wbbl " in s) return if (womens) League.WBBL else League.BBL
        if (" sheffield shield " in s) return League.SHEFFIELD_SHIELD
        // Any other non-international series, and every women's match outside WBBL, gets no
        // league. Example: a men's international with a team named Australia gives CRICKET_AUS,
        // and one without it gives CRICKET_INTL.
        if (!international || womens) return null
        return if (teams.any { Text.norm(it) == " australia " }) League.CRICKET_AUS else League.CRICKET_INTL
    }

    fun offset(presentLocalTime: String?, at: Instant, hoursOfPlay: String?, summary: String?, start: Instant): ZoneOffset {
        val hhmm = Regex("^(\\d{1,2}):(\\d{2})$")
        presentLocalTime?.trim()?.let { hhmm.find(it) }?.let {
            // presentLocalTime is the venue's clock now, so it is compared with at rather than
            // with the match start.
            return between(it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt(), at)
        }
        // Accepts notes like "10.30 start" or summaries like "Starts at 14:00 local", both taken
        // as local time at the match start.
        val start_ = (hoursOfPlay?.let { Regex("(\\d{1,2})[.:](\\d{2}) start").find(it) })
            ?: (summary?.let { Regex("[Ss]tarts at (\\d{1,2}):(\\d{2}) local").find(it) })
        if (start_ != null) return between(start_.groupValues[1].toInt() * 60 + start_.groupValues[2].toInt(), start)
        return between(630, start) // 10:30 local when no start time is known
    }

    /** Offset between a local wall clock time (in minutes) and a UTC instant, rounded to the
     *  nearest quarter hour. */
    private fun between(minutes: Int, instant: Instant): ZoneOffset {
        val utc = instant.atOffset(ZoneOffset.UTC)
        // Example: local 10:30 (630) at 23:30 UTC (1410) gives -780, which the loop moves to 660,
        // so the offset is +11:00.
        var delta = minutes - (utc.hour * 60 + utc.minute)
        while (delta <= -600) delta += 1440 // across midnight
        // This keeps delta in the range above -10:00 and up to +14:00.
        while (delta > 840) delta -= 1440
        // Example: a delta of 337 minutes is 22.47 quarters, which rounds to 22, so 22 × 900 s
        // gives +05:30.
        return ZoneOffset.ofTotalSeconds((delta / 15.0).roundToInt() * 900)
    }

    fun days(matchdays: String?, cls: JsonObject?): Int {
        // A note such as "(5-day match)" gives 5.
        matchdays?.let { Regex("\\((\\d+)-day match\\)").find(it) }?.let { return it.groupValues[1].toInt() }
        // A matchdays note without that pattern counts as one day, and the class card is then not
        // consulted.
        if (matchdays != null) return 1
        return when (cls?.let { str(it, "generalClassCard") }) {
            "Test" -> 5
            "First-class" -> 4
            else -> 1
        }
    }

    // --- Model + utilities --------------------------------------------------------------

    private fun game(
        lg: League, id: String, utc: Instant, state: String?, summary: String?,
        away: Team?, home: Team?, awayScore: String?, homeScore: String?,
        eventTitle: String?, series: String?, matchType: String?, city: String?, country: String?,
        venue: Venue,
    ): Game {
        // Any state other than "in" or "post", null included, is treated as PRE.
        val status = when (state) {
            "in" -> GameState.LIVE
            "post" -> GameState.POST
            else -> GameState.PRE
        }
        // The id combines league name and feed id, e.g. "BBL:123".
        return Game(
            id = "${lg.name}:$id", league = lg, start = utc, state = status, detail = "",
            home = home, away = away, homeScore = homeScore?.let(::unescape)?.takeIf { it.isNotBlank() },
            awayScore = awayScore?.let(::unescape)?.takeIf { it.isNotBlank() },
            networks = emptyList(), title = eventTitle ?: "",
            subtitle = series.orEmpty(), eventName = matchType ?: "", city = city ?: "", country = country ?: "",
            endDate = if (venue.days > 1) utc.atOffset(venue.offset).plusDays((venue.days - 1).toLong()) else null,
            summary = summary?.let(::unescape) ?: "",
        ).let { if (it.inBreak) it.copy(detail = it.summary) else it }
    }

    private fun team(lg: League, id: String?, display: String?, short: String?, abbrev: String?, logo: String?, color: String?): Team? {
        // A competitor without a non-blank display name yields no Team.
        val display = display?.takeIf { it.isNotBlank() } ?: return null
        val flavored = lg == League.BBL || lg == League.WBBL
        // Example: "Sydney Sixers Women" becomes "Sydney Sixers" and then "Sixers", which is used
        // as both nick and short.
        val name = if (flavored) display.replace(Regex("\\s+Women$"), "").substringAfterLast(' ') else display
        val short = if (flavored) name
                    else short?.takeIf { it.isNotBlank() } ?: abbrev?.takeIf { it.isNotBlank() } ?: display
        return Team(
            id = id ?: "", abbr = abbrev ?: "", display = display, short = short, nick = name, location = "",
            logo = logo?.takeIf { it.isNotBlank() }, record = null,
            color = color?.removePrefix("#")?.takeIf { it.length == 6 },
        )
    }

    private fun international(cls: JsonObject?): Boolean {
        val id = cls?.let { str(it, "internationalClassId") }
        // A missing or empty id, or "0", counts as not international.
        return !id.isNullOrEmpty() && id != "0"
    }

    /**
     * Returns the text of the first note whose type matches, or null if there is none.
     */
    private fun notes(ev: JsonObject, type: String): String? =
        arr(ev, "notes")?.filterIsInstance<JsonObject>()?.firstOrNull { str(it, "type") == type }?.let { str(it, "text") }

    /**
     * "&amp;" is replaced first, so "&amp;quot;" ends up as a plain quote.
     */
    private fun unescape(s: String) = s.replace("&amp;", "&").replace("&#39;", "'").replace("&quot;", "\"").trim()

    /**
     * Needs an ISO date-time with an offset. A parse failure throws, and the callers' runCatching
     * absorbs it.
     */
    private fun instant(s: String): Instant = OffsetDateTime.parse(s).toInstant()

    private fun obj(json: JsonObject, k: String) = json[k] as? JsonObject
    private fun arr(json: JsonObject, k: String) = json[k] as? JsonArray
    /**
     * Yields null for absent keys, JSON null, objects and arrays. Numbers and booleans come back
     * as their text.
     */
    private fun str(json: JsonObject, k: String) = (json[k] as? JsonPrimitive)?.contentOrNull
}
