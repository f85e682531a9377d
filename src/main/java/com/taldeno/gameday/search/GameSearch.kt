package com.taldeno.gameday.search

import com.taldeno.gameday.GameView
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.Team
import com.taldeno.gameday.match.Text
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/**
 * Free-text game search: every word must match something about the game — a team (name, city,
 * nick, abbreviation), the league (short code, full name, sport aliases), the card itself (event
 * or fight names, segment, broadcaster incl. "redzone") or a time word (live/today/tonight/
 * tomorrow). All words ANDed. Pure + headless.
 */
object GameSearch {

    // Glue words users type between teams/words that should never decide a match on their own.
    private val FILLER = setOf(
        "vs", "v", "versus", "at", "game", "games", "match", "matches", "on", "the", "and",
        "play", "playing", "watch", "fixture", "fixtures",
    )

    // Time words mapped to how they're recognised against the user's local calendar.
    private enum class When { LIVE, TODAY, TONIGHT, TOMORROW }

    /**
     * Time words match either literally in the haystack or through fits(). None of them are in
     * FILLER, so one that fits neither way fails the whole query.
     */
    private val TIME = mapOf(
        "live" to When.LIVE, "now" to When.LIVE,
        "today" to When.TODAY,
        "tonight" to When.TONIGHT, "tonite" to When.TONIGHT,
        "tomorrow" to When.TOMORROW, "tmrw" to When.TOMORROW,
    )

    // Extra sport-only aliases (home country, signature disciplines) per league, so "boxing" finds
    // fight cards and "rugby union" doesn't drag in rugby league.
    private val EXTRA = mapOf(
        League.NFL to "american football",
        League.EPL to "soccer football",
        League.NCAAF to "college ncaa cfb",
        League.NCAAB to "college ncaa",
        League.NCAAH to "college ncaa",
        League.AFL to "aussie rules footy",
        League.F1 to "formula one racing motorsport grand prix gp",
        League.NRL to "rugby league footy",
        League.UCL to "soccer football uefa european europe",
        League.ALEAGUE to "soccer football aleague australian isuzu",
        League.LALIGA to "soccer football spanish spain",
        League.SERIEA to "soccer football italian italy calcio",
        League.BUNDESLIGA to "soccer football german germany",
        League.MLS to "soccer football major league",
        League.RUGBY_TESTS to "rugby union international test",
        League.SUPER_RUGBY to "rugby union pacific",
        League.RUGBY_CHAMPIONSHIP to "rugby union",
        League.PREM_RUGBY to "rugby union premiership english",
        League.URC to "rugby union united",
        League.NBL to "basketball australian hoops",
        League.CRICKET_AUS to "cricket australian aussies international test tests odi odis t20 t20i",
        League.BBL to "cricket big bash t20 kfc",
        League.WBBL to "cricket womens women big bash t20",
        League.SHEFFIELD_SHIELD to "cricket shield first class domestic",
        League.CRICKET_INTL to "cricket international test tests odi odis t20 t20i",
        League.UFC to "mma mixed martial arts fight fights fighting fight night",
        League.BOXING to "boxing box fight fights fighting fight night title bout",
        League.GOLF to "golf pga tour tournament round",
        League.NASCAR to "nascar stock car racing motorsport cup series",
        League.INDYCAR to "indycar indy car racing motorsport open wheel",
        League.ATP to "tennis atp tour mens men grand slam masters 1000 court courts",
        League.WTA to "tennis wta tour womens women grand slam 1000 court courts",
        League.WWE to "wrestling pro wrestling world wrestling entertainment",
        League.AEW to "wrestling pro wrestling all elite",
        League.WRESTLING to "wrestling pro wrestling tna impact njpw new japan roh ring of honor",
    )

    /** Everything searchable about one game, normalised, as a single haystack string. */
    fun text(g: Game): String {
        val l = g.league
        return buildList {
            for (t in listOfNotNull(g.away, g.home)) {
                add(t.abbr); add(t.display); add(t.short); add(t.nick); add(t.location)
            }
            add(l.short); add(l.title); addAll(l.tags)
            // Each alias string is one space-separated entry. After joining and norm, every alias
            // word becomes its own searchable token.
            add(EXTRA[l].orEmpty())
            // Keep the useful sport words: drop short tokens and the gender words (women/womens)
            // so "women" cannot drag in every league of that sport.
            addAll(l.sportWords.filter { it.trim().length > 2 && it.trim() !in setOf("women", "womens") })
            // Blank or empty fields are dropped by the isNotBlank filter below, so absent details
            // add nothing to the haystack.
            add(g.title); add(g.subtitle); add(g.eventName); add(g.city); add(g.country)
            add(g.segment); addAll(g.bouts); addAll(g.networks)
            if (g.isRedZone) add("redzone red zone rz")
        }.filter { it.isNotBlank() }.joinToString(" ").let(Text::norm)
    }

    /** The fight/event line to show under the score when the query hit the event, not a team. */
    fun cardLine(g: Game, query: String): String {
        val card = g.eventCard()
        if (Highlight.ranges(card.subtitle, query).isNotEmpty()) return card.subtitle
        return g.bouts.firstOrNull { Highlight.ranges(it, query).isNotEmpty() } ?: card.subtitle
    }

    /**
     * Uses the same Text.norm as the haystack, so query words and game text compare in one form.
     * Runs of spaces leave empty pieces, which are filtered out.
     */
    fun words(query: String): List<String> = Text.norm(query).trim().split(' ').filter { it.isNotEmpty() }

    fun matches(g: Game, query: String, now: Instant, zone: ZoneId): Boolean =
        matches(g, text(g), words(query), now, zone)

    /**
     * Words are ANDed. An empty query matches nothing rather than everything.
     */
    private fun matches(g: Game, hay: String, words: List<String>, now: Instant, zone: ZoneId): Boolean {
        if (words.isEmpty()) return false
        // When every word is filler ("the game"), filler words must really appear in the haystack.
        // Otherwise a lone filler word would match every game.
        val allFiller = words.all { it in FILLER }
        // A leading space makes each word a prefix of a haystack word that follows a space. So
        // "chi" hits "chicago", but "cago" does not.
        return words.all { w ->
            ((" $w") in hay) ||
                (TIME[w]?.let { fits(g, it, now, zone) } ?: (!allFiller && w in FILLER))
        }
    }

    private fun fits(g: Game, t: When, now: Instant, zone: ZoneId): Boolean {
        // Both days are taken in the caller's zone, so "today" follows the user's calendar, not
        // UTC.
        val today = now.atZone(zone).toLocalDate()
        val gameDay = g.start.atZone(zone).toLocalDate()
        return when (t) {
            When.LIVE -> g.state == GameState.LIVE
            When.TODAY -> g.state == GameState.LIVE || gameDay == today
            // Live always; upcoming only if it lands before 4am local on the evening you said.
            When.TONIGHT -> g.state == GameState.LIVE || (g.state == GameState.PRE &&
                g.start.isBefore(today.plusDays(1).atTime(LocalTime.of(4, 0)).atZone(zone).toInstant()))
            // Finished games are excluded even when they fall on tomorrow's date in this zone.
            When.TOMORROW -> g.state != GameState.POST && gameDay == today.plusDays(1)
        }
    }

    /** Filter the app's full game fan-out through [query]; sorted live → upcoming → final. */
    fun search(
        views: List<GameView>,
        query: String,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<GameView> {
        val ws = words(query)
        // An empty or whitespace-only query yields no results, not the full list.
        if (ws.isEmpty()) return emptyList()
        // Keeps the first view per game id, so duplicates from the fan-out appear once. The
        // haystack is rebuilt per game on each search.
        return views.distinctBy { it.game.id }
            .filter { matches(it.game, text(it.game), ws, now, zone) }
            .sortedWith(
                compareBy<GameView> { stateOrder(it.game.state) }
                    // live games without a watch link sink below the watchable ones
                    .thenBy { if (it.game.state == GameState.LIVE && it.streams.isEmpty()) 1 else 0 }
                    .thenBy { it.game.start },
            )
    }

    /**
     * Sort key: live 0, upcoming 1, final 2.
     */
    fun stateOrder(s: GameState) = when (s) {
        GameState.LIVE -> 0; GameState.PRE -> 1; GameState.POST -> 2
    }
}
