/*
 * Checks Channel.Factory's reading of country and normalised name; Game's headline, score line and
 * progress per league; StreamHealth's ranking and its saved marks; and Text's normalising helpers.
 */
package com.taldeno.gameday.match

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MatchTest {
    private val start = Instant.parse("2026-03-07T00:30:00Z")
    private fun team(abbr: String, name: String) = Team(abbr, abbr, name, name.substringAfterLast(' '), name.substringAfterLast(' '), name.substringBefore(' '))
    private fun game(networks: List<String>) = Game(
        "NBA:1", League.NBA, start, GameState.PRE, "", team("BOS", "Boston Celtics"), team("NYK", "New York Knicks"), null, null, networks,
    )

    @Test fun channelsReadTheirCountryAndNormalisedName() {
        val f = Channel.Factory()
        val channels = listOf(f.create(1, "US: ESPN HD", "US| SPORTS"), f.create(2, "UK: Sky Sports", "UK| SPORTS"))
        assertEquals(listOf("US", "UK"), channels.map { it.country })
        // norm lower-cases the name and pads it with one space on each side, and the country
        // prefix stays in as a word.
        assertEquals(" us espn hd ", channels[0].norm)
    }

    @Test fun headlineAndScoreLineFollowTheSport() {
        val g = game(emptyList()).copy(state = GameState.LIVE, awayScore = "101", homeScore = "99", period = 4, clock = 0.0)
        assertEquals("Celtics @ Knicks", g.headline())
        assertEquals("101-99", g.scoreLine())
        // Period 4 with clock 0 gives progress 1, and a game not yet started gives null.
        assertEquals(1f, g.progress())
        val cricket = g.copy(league = League.CRICKET_INTL)
        // For cricket, v replaces @ in the headline and the dash in the score line.
        assertEquals("Celtics v Knicks", cricket.headline())
        assertEquals("101 v 99", cricket.scoreLine())
        assertNull(game(emptyList()).progress())
    }

    @Test fun streamHealthDemotesMarkedStreamsAndRemembers() {
        var saved: String? = null
        val health = StreamHealth(null, { saved = it }, { 1_000L })
        val ch = Channel.Factory()
        val options = listOf(StreamOption(ch.create(1, "A", ""), "A", 50), StreamOption(ch.create(2, "B", ""), "B", 40))
        health.markBad("NBA:1", 1)
        // A stream marked bad drops below another stream that has a lower score.
        assertEquals(listOf(2L, 1L), health.snapshot().rank("NBA:1", options).map { it.channel.id })
        assertEquals(2, StreamHealth(saved, {}, { 1_000L }).snapshot().tier("NBA:1", 1))
        // A mark older than MAX_AGE_MS loads back as tier 0.
        assertEquals(0, StreamHealth(saved, {}, { 1_000L + StreamHealth.MAX_AGE_MS + 1 }).snapshot().tier("NBA:1", 1))
        // The item at index 0 moves to the end of the returned list.
        assertEquals(listOf("b", "c", "a") to 1, StreamHealth.afterMarkingBad(listOf("a", "b", "c"), 0) { it == "b" })
    }

    @Test fun textNormPadsAndFolds() {
        // Accents fold, & becomes and, punctuation drops and runs of spaces collapse. Text with no
        // letters leaves a single space.
        assertEquals(" atletico and real madrid ", Text.norm("Atlético & Real  Madrid!"))
        assertEquals(" ", Text.norm("***"))
        assertEquals("Atletico Madrid", Text.clean(" Atlético   Madrid "))
    }
}
