/*
 * Feeds hand-written scoreboard JSON to the per-sport parsers. UfcCards splits one event into
 * prelims and main card, GolfCards builds a single card with leaders, and TennisCards folds
 * matches into one card listing its live courts. CourtFace formats a court for display. Sources
 * chains SportsSource instances and sends each league to the first that covers it.
 */
package com.taldeno.gameday.sports

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.sports.tennis.CourtFace
import com.taldeno.gameday.sports.tennis.TennisCards
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class SportsCardsTest {
    private fun json(s: String): JsonObject = Json.parseToJsonElement(s).jsonObject

    /**
     * Builds one bout at period 2 in the given state, with fighter a at order 1 and b at order 2.
     */
    private fun bout(date: String, state: String, a: String, b: String) =
        """{"date":"$date","status":{"period":2,"type":{"state":"$state","name":"STATUS"}},
            "competitors":[{"order":1,"athlete":{"shortName":"$a"}},{"order":2,"athlete":{"shortName":"$b"}}],
            "broadcasts":[{"names":["ESPN+"]}]}"""

    @Test fun ufcEventSplitsIntoPrelimsAndMainCard() {
        val ev = json("""{"id":"600","name":"UFC 300: Pereira vs. Hill","shortName":"UFC 300",
            "venues":[{"address":{"city":"Las Vegas","country":"USA"}}],
            "competitions":[${bout("2026-04-13T22:00Z", "post", "J. Doe", "R. Roe")},
                            ${bout("2026-04-14T02:00Z", "in", "A. Pereira", "J. Hill")}]}""")
        // Card ids add the segment to the league and event id. The finished earlier bout makes the
        // prelims POST, and the in-progress later bout makes the main card LIVE.
        val cards = UfcCards.parse(League.UFC, ev)
        assertEquals(listOf("UFC:600:prelims", "UFC:600:main"), cards.map { it.id })
        assertEquals(listOf(GameState.POST, GameState.LIVE), cards.map { it.state })
        assertEquals(listOf("Prelims", "Main card"), cards.map { it.raceKey })
        val main = cards[1]
        // Period 2 shows as "R2", the city comes from the venue address, and networks come from
        // broadcast names.
        assertEquals("R2", main.detail)
        assertEquals("Las Vegas", main.city)
        assertEquals(listOf("ESPN+"), main.networks)
    }

    @Test fun golfCardNamesTheLeadersAndAStoppedRound() {
        val ev = json("""{"id":"g1","name":"The Masters","date":"2026-04-09T11:00Z","status":{"type":{"state":"in"}},
            "competitions":[{"status":{"period":3,"type":{"state":"post","name":"STATUS_SUSPENDED","description":"Suspended"}},
              "competitors":[{"order":2,"score":"-9","athlete":{"shortName":"R. McIlroy"}},
                             {"order":1,"score":"-9","athlete":{"shortName":"S. Scheffler"}},
                             {"order":3,"score":"-7","athlete":{"displayName":"Jon Rahm"}}]}]}""")
        val g = GolfCards.parse(League.GOLF, ev).single()
        // The detail comes from the competition's suspended status description, not the event's
        // "in" state, and period 3 becomes "Round 3".
        assertEquals("Suspended", g.detail)
        assertEquals("Round 3", g.subtitle)
        // The two players tied at -9 are listed by order, so the order-1 player comes first though
        // written second. The -7 player is left out.
        assertEquals("Scheffler, McIlroy -9", g.leader)
        assertEquals("Leaders: Scheffler, McIlroy -9", GolfCards.leaderLine(g, hidden = false))
        // When leaders are hidden, there is no leader line.
        assertNull(GolfCards.leaderLine(g, hidden = true))
    }

    @Test fun tennisEventBecomesOneCardWithItsCourts() {
        // Builds a match where each list gives a player's games per set.
        fun match(court: String, state: String, a: List<Int>, b: List<Int>) = """{"date":"2026-06-30T10:00Z",
            "status":{"type":{"state":"$state","name":"S"}},"round":{"id":"2","displayName":"Round 2"},"venue":{"court":"$court"},
            "competitors":[{"order":1,"athlete":{"shortName":"A. One"},"linescores":${a.map { "{\"value\":$it}" }}},
                           {"order":2,"athlete":{"shortName":"B. Two"},"linescores":${b.map { "{\"value\":$it}" }}}]}"""
        val ev = json("""{"id":"t1","name":"Wimbledon","venue":{"displayName":"London, England"},
            "groupings":[{"competitions":[${match("Centre Court", "in", listOf(6, 6), listOf(4, 6))},
                                          ${match("Court 2", "post", listOf(6, 6), listOf(1, 2))}]}]}""")
        // Only the in-progress match becomes a court; the finished one is left off.
        val g = TennisCards.parse(League.ATP, ev, Instant.parse("2026-06-30T12:00:00Z")).single()
        assertEquals(GameState.LIVE, g.state)
        // The city is the text before the comma.
        assertEquals("London", g.city)
        assertEquals(listOf("Centre Court"), g.courts.map { it.court })
        val live = g.courts.single()
        // With sets 6-4 and 6-6, the second set is current and 6-6 counts as a tiebreak.
        assertEquals(2, live.set)
        assertEquals(true, live.tiebreak)
        val face = CourtFace.of(live, null, now = false)
        assertEquals("Tiebreak", face.badge)
        // The first player's line marks set 1 as won (6 to 4) and set 2, still level, as not won.
        assertEquals(listOf(true, false), face.lines[0].sets.map { it.won })
    }

    @Test fun sourcesSendEachLeagueToTheFirstThatCoversIt() = runBlocking {
        // Each game's id joins the source name and league, so the test can tell which source
        // answered.
        class Fake(override val name: String, private val leagues: Set<League>) : SportsSource {
            override fun covers(league: League) = league in leagues
            override fun dated(league: League) = false
            override suspend fun fetch(league: League, date: LocalDate?) =
                SportsSource.Answer(listOf(Game("$name:${league.name}", league, Instant.EPOCH, GameState.PRE, "", null, null, null, null, emptyList())))
        }
        // The third source shares the name "A", which appears only once in the joined name.
        val sources = Sources(Fake("A", setOf(League.NFL)), Fake("B", setOf(League.NFL, League.NBA)), Fake("A", emptySet()))
        assertEquals("A + B", sources.name)
        // NFL goes to the first source that covers it and NBA to B. A league no source covers
        // throws NoSuchElementException.
        assertEquals("A:NFL", sources.fetch(League.NFL, null).games.single().id)
        assertEquals("B:NBA", sources.fetch(League.NBA, null).games.single().id)
        assertThrows(NoSuchElementException::class.java) { runBlocking { sources.fetch(League.F1, null) } }
        // assertThrows returns the exception, so this ends the runBlocking block with Unit and
        // keeps the test method's return type Unit.
        Unit
    }
}
