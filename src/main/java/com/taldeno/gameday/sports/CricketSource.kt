package com.taldeno.gameday.sports

import com.taldeno.gameday.data.EspnClient
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.SportGroup
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Cricket, from ESPN's web API: the header (every series with its games) and one
 * board per series, fetched only for a series that has a game worth looking at.
 */
class CricketSource(
    private val http: OkHttpClient,
    private val now: () -> Instant = Instant::now,
) : SportsSource {
    override val name = "ESPN"

    /** How many requests this source has made. */
    @Volatile
    var requests: Int = 0
        private set

    private val lock = Mutex()

    /** The last header we fetched, and when. */
    private var header: Page? = null

    /** Which series a game belongs to; the header is the only place that says. */
    private var seriesOf: Map<String, String> = emptyMap()
    private var venues: Map<String, CricketEspn.Venue> = emptyMap()

    /** series -> the board we last fetched for it. */
    private val boards = HashMap<String, Page>()

    override fun covers(league: League) = league.group == SportGroup.CRICKET

    override fun dated(league: League) = false

    override fun idleEvery(league: League) = HEADER_EVERY

    override suspend fun fetch(league: League, date: LocalDate?): SportsSource.Answer =
        lock.withLock {
            val t = now()
            val cached = header
            // A missing or expired header is refetched before any board, and that call replaces
            // the board fetch for this round, so each fetch makes at most one request.
            if (cached == null || Duration.between(cached.at, t) >= HEADER_EVERY) {
                loadHeader(t)
            } else {
                val want = merged().filter { it.league == league && it.wanted(t) }
                // Series with a game worth looking at; the one fetched longest ago goes first.
                val boards = want.mapNotNull { seriesOf[it.id] }.distinct()
                // Nothing wanted means no request this round; the answer is built from cached
                // pages.
                if (boards.isEmpty()) return@withLock answer(league, t, requests = 0)
                // A series never fetched sorts as EPOCH, so it is loaded before any series that
                // already has a board.
                val s = boards.minBy { this.boards[it]?.at ?: Instant.EPOCH }
                loadBoard(s, t)
            }
            answer(league, t, requests = 1)
        }

    private suspend fun loadHeader(t: Instant) {
        val (j, maxAge) = get(HEADER_URL)
        val p = CricketEspn.header(j, t)
        header = Page(t, p.games.map { it.second }, Duration.ofSeconds(maxAge))
        // A game listed under two series keeps the last series seen.
        seriesOf = p.games.associate { (s, g) -> g.id to s }
        venues = p.venues
        // A series no longer in the header loses its board.
        boards.keys.retainAll(seriesOf.values.toSet())
    }

    private suspend fun loadBoard(series: String, t: Instant) {
        val (j, maxAge) = get(boardUrl(series))
        boards[series] = Page(t, CricketEspn.board(j, venues, t), Duration.ofSeconds(maxAge))
    }

    /**
     * The header's games with the boards' games laid over them; where both have
     * the same game, we believe the fresher.
     */
    private fun merged(): List<Game> {
        val h = header ?: return emptyList()
        val out = LinkedHashMap<String, Pair<Instant, Game>>()
        h.games.forEach { out[it.id] = h.at to it }
        boards.values.forEach { b ->
            b.games.forEach { g ->
                val had = out[g.id]
                // Ties keep the header's copy; a board game replaces it only when that board was
                // fetched strictly later than the header.
                if (had == null || b.at > had.first) out[g.id] = b.at to g
            }
        }
        return out.values.map { it.second }
    }

    private fun answer(league: League, t: Instant, requests: Int): SportsSource.Answer {
        val games = merged().filter { it.league == league }.sortedBy { it.start }
        return SportsSource.Answer(games, maxAge(games, t), requests)
    }

    /**
     * The shortest max-age the pages were served with. While live games sit idle,
     * it stretches until just before the next start or day, or the next header
     * check, whichever comes first.
     */
    private fun maxAge(games: List<Game>, t: Instant): Duration {
        val h = header ?: return Duration.ZERO
        // The header plus every cached board, so a board from another league can still shorten
        // this league's max-age.
        val served = (listOf(h) + boards.values).minOf { it.maxAge }
        // Any game worth looking at now keeps polling at the served rate.
        if (games.any { it.wanted(t) }) return served
        // With no live game there is nothing idle to stretch across, so the served max-age stands.
        if (games.none { it.state == GameState.LIVE }) return served
        val next = games.mapNotNull {
            when {
                it.state == GameState.PRE && it.start > t -> it.start
                it.atStumps -> it.nextDay(t)?.second
                else -> null
            }
        }.minOrNull()
        // Wake a LEAD early for the next start or day, but never past the next header check. E.g.
        // header at 10:00, next day at 10:20: wake is 10:18, so at 10:05 the answer is 13 minutes,
        // unless served is longer.
        val wake = listOfNotNull(next?.minus(LEAD), h.at.plus(HEADER_EVERY)).min()
        // Never shorter than what the server allowed.
        return Duration.between(t, wake).coerceAtLeast(served)
    }

    private fun Game.wanted(t: Instant) = when (state) {
        // A pre-game start counts from two minutes before it until six hours after.
        GameState.PRE -> start <= t.plus(LEAD) && start > t.minus(LATE)
        // A live game not at stumps is always wanted; at stumps it is wanted only near the start
        // of day 2 or later.
        GameState.LIVE -> !atStumps ||
                (2..days).any { dayStart(it) <= t.plus(LEAD) && dayStart(it) > t.minus(LATE) }
        GameState.POST -> false
    }

    private suspend fun get(url: String): Pair<JsonObject, Long> = withContext(Dispatchers.IO) {
        // Counted before the call, so failed and refused requests count too.
        requests++
        http.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (r.code == 403 || r.code == 429) throw SportsSource.Refused(r.code)
            if (!r.isSuccessful) throw EspnClient.HttpError(r.code)
            JSON.parseToJsonElement(r.body!!.string()).jsonObject to EspnClient.maxAge(r.header("Cache-Control"))
        }
    }

    private class Page(val at: Instant, val games: List<Game>, val maxAge: Duration)

    companion object {
        /** Null unless pointed at a test server. */
        private val TEST_BASE: String? = "".ifEmpty { null }
        val HEADER_URL = TEST_BASE?.let { "$it/cricket/header" }
            ?: "https://site.web.api.espn.com/apis/v2/scoreboard/header?sport=cricket"

        /** How long a header is trusted before it's fetched again. */
        val HEADER_EVERY: Duration = Duration.ofMinutes(30)

        /** How long before a start or a new day a game becomes worth looking at. */
        val LEAD: Duration = Duration.ofMinutes(2)

        /** How long after a start or a new day a game still counts as worth looking at. */
        val LATE: Duration = Duration.ofHours(6)

        fun boardUrl(series: String) =
            "${TEST_BASE ?: "https://site.api.espn.com/apis/site/v2/sports"}/cricket/$series/scoreboard"

        private val JSON = Json { ignoreUnknownKeys = true }
    }
}
