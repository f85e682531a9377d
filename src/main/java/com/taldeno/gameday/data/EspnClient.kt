package com.taldeno.gameday.data

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.Team
import com.taldeno.gameday.sports.GolfCards
import com.taldeno.gameday.sports.UfcCards
import com.taldeno.gameday.sports.tennis.TennisCards
import com.taldeno.gameday.walls.F1Weekend
import com.taldeno.gameday.walls.LeagueCalendar
import com.taldeno.gameday.walls.WallCalendars
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/**
 * Fetches ESPN's scoreboard JSON and adapts it to the normalized [Game]. Every field
 * is read leniently, and an event that fails to parse is skipped.
 */
class EspnClient(private val http: OkHttpClient) {

    class HttpError(val code: Int) : IOException("ESPN HTTP $code")

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * A scoreboard fetch: the games plus ESPN's `Cache-Control` `max-age`, the
     * number of seconds it tells caches the response may be reused for. Zero when
     * the header is absent.
     */
    class Scoreboard(
        val games: List<Game>,
        val maxAgeSeconds: Long,
        /** The season calendar parsed from the response, or null when it has none. */
        val calendar: LeagueCalendar? = null,
    )

    /**
     * The games for each of [days], fetched concurrently and merged into one list.
     * Event leagues are read from a single URL (see [scoreboardUrls]). The fetch fails
     * only when every URL fails; otherwise the successful pages are merged.
     */
    suspend fun games(league: League, days: List<LocalDate>): List<Game> =
        withContext(Dispatchers.IO) {
            val urls = scoreboardUrls(league.espnPath, league.isEvent, league.espnQuery, days)
            if (urls.isEmpty()) return@withContext emptyList()
            /**
             * runCatching inside each async keeps one failing URL from cancelling its siblings.
             * The URLs are fetched in parallel on the IO dispatcher.
             */
            val results = urls.map { url -> async { runCatching { get(url) } } }.awaitAll()
            // Only when nothing succeeded does the first error surface.
            if (results.all { it.isFailure }) throw results.first().exceptionOrNull()!!
            results.mapNotNull { it.getOrNull() }
                .flatMap { parse(league, it) }
                .distinctBy { it.id }
        }

    /**
     * A league's full team list, far wider than the teams any one day's scoreboard
     * carries. Returns empty for a league without an ESPN path.
     */
    suspend fun teams(league: League): List<Team> = withContext(Dispatchers.IO) {
        val path = league.espnPath ?: return@withContext emptyList()
        val root = get("$BASE/$path/teams?limit=500")
        // Only the first sport and its first league are read; any missing level yields an empty
        // list.
        val raw = ((root.arr("sports")?.firstOrNull() as? JsonObject)?.arr("leagues")?.firstOrNull() as? JsonObject)
            ?.arr("teams").orEmpty()
        withoutCopies(raw.mapNotNull { (it as? JsonObject)?.obj("team")?.let(::catalogTeam) })
    }

    /** The teams of the first published ranking, each with its current rank. */
    suspend fun rankings(league: League): List<Team> = withContext(Dispatchers.IO) {
        val path = league.espnPath ?: return@withContext emptyList()
        val root = get("$BASE/$path/rankings")
        val ranks = (root.arr("rankings")?.firstOrNull() as? JsonObject)?.arr("ranks").orEmpty()
        ranks.mapNotNull { r ->
            (r as? JsonObject)?.let { rank ->
                rank.obj("team")?.let(::catalogTeam)?.copy(rank = rank.str("current")?.toIntOrNull())
            }
        }
    }

    private fun catalogTeam(t: JsonObject): Team? {
        val id = t.str("id") ?: return null
        val location = t.str("location").orEmpty()
        val nickname = t.str("name").orEmpty()
        return Team(
            id = id,
            abbr = t.str("abbreviation").orEmpty(),
            display = t.str("displayName") ?: listOf(location, nickname).filter { it.isNotBlank() }.joinToString(" "),
            short = t.str("shortDisplayName") ?: location.ifBlank { nickname },
            nick = nickname,
            location = location,
            logo = t.str("logo") ?: (t.arr("logos")?.firstOrNull() as? JsonObject)?.str("href"),
            rank = null,
            color = t.str("color"),
            altColor = t.str("alternateColor"),
        )
    }

    /**
     * The scoreboard for a single day, or the current one when [date] is null, in one
     * blocking call.
     */
    fun scoreboard(league: League, date: LocalDate?): Scoreboard {
        val url = scoreboardUrls(
            league.espnPath, date == null, league.espnQuery, listOfNotNull(date),
        ).firstOrNull() ?: return Scoreboard(emptyList(), 0L)
        val (root, maxAge) = fetch(url)
        // A response without a readable calendar leaves it null.
        val calendar = runCatching { WallCalendars.parse(league, root) }.getOrNull()
        return Scoreboard(parse(league, root), maxAge, calendar)
    }

    /**
     * The F1 event `eventId`, read from ESPN's core API in one blocking call.
     * @throws IllegalArgumentException when [eventId] is not 4 to 14 digits.
     * @throws HttpError on a non-2xx answer.
     */
    fun f1Event(eventId: String): F1Weekend? {
        // Only digits reach the URL path, so the id cannot alter the rest of the request.
        require(eventId.all { it.isDigit() } && eventId.length in 4..14) { "not an ESPN event id" }
        val root = fetch("$CORE/racing/leagues/f1/events/$eventId?lang=en&region=us").first
        return WallCalendars.f1Weekend(eventId, root)
    }

    /**
     * The max-age is discarded here; only scoreboard() uses it.
     */
    private fun get(url: String): JsonObject = fetch(url).first

    // The body and the max-age are both read before the response is closed.
    private fun fetch(url: String): Pair<JsonObject, Long> =
        http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw HttpError(resp.code)
            json.parseToJsonElement(resp.body!!.string()).jsonObject to
                maxAge(resp.header("Cache-Control"))
        }

    /** The games in a scoreboard response, parsed per the league's kind; an event that fails to parse is dropped. */
    fun parse(league: League, root: JsonObject): List<Game> =
        root.arr("events")?.flatMap { ev ->
            runCatching {
                val e = ev.jsonObject
                when {
                    league.isRace -> parseRace(league, e)
                    // Branch order matters: a race league is parsed as a race before its kind is
                    // checked. Any other league falls through to the team-game parser.
                    league.kind == League.Kind.EVENT -> UfcCards.parse(league, e)
                    league.isTennis -> TennisCards.parse(league, e)
                    league.kind == League.Kind.TOURNAMENT -> GolfCards.parse(league, e)
                    else -> listOfNotNull(parseTeamGame(league, e))
                }
            }.getOrElse { emptyList() }
        }.orEmpty()

    private fun parseTeamGame(league: League, ev: JsonObject): Game? {
        val comp = ev.arr("competitions")?.firstOrNull() as? JsonObject ?: return null
        val status = ev.obj("status") ?: comp.obj("status")
        val stType = status?.obj("type")

        val comps = comp.arr("competitors")?.mapNotNull { it as? JsonObject } ?: return null
        // When homeAway is absent, the first competitor is treated as home and the second as away.
        val home = comps.firstOrNull { it.str("homeAway") == "home" } ?: comps.getOrNull(0)
        val away = comps.firstOrNull { it.str("homeAway") == "away" } ?: comps.getOrNull(1)

        val lid = league.name
        val eid = ev.str("id")
        // A game with no date anywhere is dropped. An unparseable date throws in instant(), and
        // parse() then skips the event.
        val dateStr = ev.str("date") ?: comp.str("date") ?: return null

        return Game(
            id = "$lid:$eid",
            league = league,
            start = instant(dateStr),
            state = state(stType),
            detail = stType?.str("shortDetail").orEmpty(),
            away = away?.let(::team),
            home = home?.let(::team),
            awayScore = away?.str("score"),
            homeScore = home?.str("score"),
            networks = networks(comp),
            period = status?.str("period")?.toIntOrNull() ?: 0,
            clock = status?.str("clock")?.toDoubleOrNull() ?: 0.0,
            redZone = comp.obj("situation")?.str("isRedZone") == "true",
            downDistance = comp.obj("situation")?.run {
                str("downDistanceText") ?: str("shortDownDistanceText")
            },
            possession = comp.obj("situation")?.str("possession"),
        )
    }

    private fun parseRace(league: League, ev: JsonObject): List<Game> {
        val isF1 = league == League.F1

        val circuit = ev.obj("circuit")
        val placeInfo = circuit?.obj("address")
        val eventName = ev.str("name").orEmpty()
        // "Grand Prix at Austin" gives "Austin". Without " at " the place stays empty.
        val place = placeInfo?.str("city").orEmpty().ifEmpty {
            // Without a city, non-F1 event names carry the place after " at ".
            if (!isF1) eventName.substringAfterLast(" at ", "").trim() else ""
        }
        val country = placeInfo?.str("country").orEmpty()
        var displayName = ev.str("shortName") ?: eventName
        // F1 lists each session's drivers; the weekend's field is their union.
        val field = if (isF1) (ev.arr("competitions") ?: emptyList()).flatMap { c ->
            (c as? JsonObject)?.arr("competitors").orEmpty()
                .mapNotNull { (it as? JsonObject)?.obj("athlete")?.str("displayName") }
        }.distinct() else emptyList()
        // F1 names mentioning the city become "<city> GP"; other series drop the league's prefix.
        when {
            isF1 -> {
                // With a place of "Monaco", a name like "Monaco Grand Prix" becomes "Monaco GP".
                // Names that do not mention the city are left as they are.
                if (place.isNotBlank() && displayName.contains(place, ignoreCase = true)) {
                    displayName = "$place GP"
                }
            }
            else -> {
                // removePrefix is case-sensitive. If the whole name is the prefix, the name is
                // kept rather than left blank.
                val stripped = displayName.removePrefix(league.short).trim()
                if (stripped.isNotEmpty()) displayName = stripped
            }
        }
        val comps = ev.arr("competitions") ?: return emptyList()
        return comps.mapNotNull { c ->
            val comp = c as? JsonObject ?: return@mapNotNull null
            // A non-F1 competition without a type label is the race itself.
            val body = comp.obj("type")?.str("abbreviation") ?: if (isF1) null else "Race"
            val st = comp.obj("status")?.obj("type")
            Game(
                id = "${league.name}:${ev.str("id")}:${comp.str("id")}",
                league = league,
                start = instant(comp.str("date") ?: return@mapNotNull null),
                state = state(st),
                detail = st?.str("shortDetail").orEmpty(),
                away = null,
                home = null,
                awayScore = null,
                homeScore = null,
                networks = networks(comp),
                title = displayName,
                subtitle = sessionName(body),
                raceKey = body,
                eventName = eventName,
                city = place,
                country = country,
                drivers = field,
            )
        }
    }

    /** A competitor's [team] roster fields plus whatever ranking and record ride on the competitor object. */
    private fun team(c: JsonObject): Team? {
        val t = c.obj("team") ?: return null
        return Team(
            id = t.str("id").orEmpty(),
            abbr = t.str("abbreviation").orEmpty(),
            display = t.str("displayName").orEmpty(),
            short = t.str("shortDisplayName") ?: t.str("name").orEmpty(),
            nick = t.str("name").orEmpty(),
            location = t.str("location").orEmpty(),
            logo = t.str("logo"),
            // A poll rank, kept only within the top 25.
            rank = c.obj("curatedRank")?.str("current")?.toIntOrNull()?.takeIf { it in 1..25 },
            record = (c.arr("records")?.firstOrNull() as? JsonObject)?.str("summary"),
            color = t.str("color"),
            altColor = t.str("alternateColor"),
        )
    }

    private fun networks(comp: JsonObject): List<String> =
        comp.arr("broadcasts").orEmpty()
            .flatMap { (it as? JsonObject)?.arr("names").orEmpty() }
            .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            .distinct()

    /**
     * A missing or unrecognised state counts as not yet started.
     */
    private fun state(type: JsonObject?): GameState = when (type?.str("state")) {
        "in" -> GameState.LIVE
        "post" -> GameState.POST
        else -> GameState.PRE
    }

    /**
     * Unknown abbreviations pass through unchanged, and null becomes "".
     */
    private fun sessionName(key: String?): String = when (key) {
        "FP1" -> "Practice 1"
        "FP2" -> "Practice 2"
        "FP3" -> "Practice 3"
        "Qual" -> "Qualifying"
        "SS" -> "Sprint Qualifying"
        "SR" -> "Sprint"
        "Race" -> "Race"
        else -> key.orEmpty()
    }

    // --- small lenient accessors over JsonObject --------------------------------

    private fun instant(s: String): Instant = OffsetDateTime.parse(s).toInstant()

    private fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject
    private fun JsonObject.arr(k: String): JsonArray? = this[k] as? JsonArray
    /**
     * contentOrNull maps a JSON null to null. Numbers and booleans arrive as their text, which is
     * why callers compare against "true" or call toIntOrNull.
     */
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull

    companion object {
        const val BASE = "https://site.api.espn.com/apis/site/v2/sports"

        // ESPN's core API, which serves F1 events by id.
        private const val CORE = "https://sports.core.api.espn.com/v2/sports"

        /**
         * Drops teams whose display name (trimmed, case-insensitive) repeats another's,
         * keeping the one with the lowest numeric id; a non-numeric id loses to a
         * numeric one. The survivors keep their original order.
         */
        internal fun withoutCopies(teams: List<Team>): List<Team> {
            val wanted = teams.groupBy { it.display.trim().lowercase() }
                .mapValues { (_, copies) -> copies.minBy { it.id.toLongOrNull() ?: Long.MAX_VALUE } }
            // Identity (===) rather than equality keeps exactly the one instance picked per name,
            // so an equal-valued duplicate is still dropped. Filtering the original list keeps the
            // survivors in input order.
            return teams.filter { wanted[it.display.trim().lowercase()] === it }
        }

        fun maxAge(cacheControl: String?): Long =
            cacheControl?.let { Regex("max-age=(\\d+)").find(it)?.groupValues?.get(1)?.toLongOrNull() } ?: 0L

        /**
         * The scoreboard URL(s) for [days]. A league without an ESPN path fetches
         * nothing; a race league reads a single undated URL; everything else gets
         * one URL per date.
         */
        fun scoreboardUrls(path: String?, race: Boolean, query: String, days: List<LocalDate>): List<String> {
            val base = "$BASE/${path ?: return emptyList()}/scoreboard"
            if (race) return listOf(base)
            // BASIC_ISO_DATE writes yyyyMMdd with no separators. The query string is appended as
            // is, right after limit=500.
            return days.map { "$base?dates=${it.format(DateTimeFormatter.BASIC_ISO_DATE)}&limit=500$query" }
        }
    }
}
