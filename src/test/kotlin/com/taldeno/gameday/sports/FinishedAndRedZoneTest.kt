/*
 * Covers JustFinished, which records when a game was first seen over and keeps it visible for KEEP
 * after that. SportsFeed.shown applies the same window given an end-time lookup. RedZone builds
 * one event card from a day's NFL games, and GolfWalls groups a live golf event's channels into
 * broadcast and featured sections.
 */
package com.taldeno.gameday.sports

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FinishedAndRedZoneTest {
    /**
     * Teams and scores are null, since only the start, state and detail matter here.
     */
    private fun nfl(id: String, start: String, state: GameState, detail: String = "") =
        Game("NFL:$id", League.NFL, Instant.parse(start), state, detail, null, null, null, null, emptyList())

    @Test fun aFinishedGameStaysAnHourAfterItWasSeenOver() {
        val g = nfl("1", "2026-09-13T17:00:00Z", GameState.LIVE)
        val clock = JustFinished.Clock()
        // The clock sees the game live at 19:00, then over at 20:10.
        clock.see(listOf(g), emptyMap(), Instant.parse("2026-09-13T19:00:00Z"))
        val over = Instant.parse("2026-09-13T20:10:00Z")
        val done = g.copy(state = GameState.POST, detail = "Final")
        clock.see(listOf(done), emptyMap(), over)
        // The replay length (210 min) ends it at 20:30, after it was seen over, so the sighting wins.
        assertEquals(over, clock.endedAt(done))
        // The game still shows 59 minutes after 20:10 and is gone at exactly KEEP after it.
        assertTrue(JustFinished.shows(done, clock.endedAt(done), over.plus(Duration.ofMinutes(59))))
        assertFalse(JustFinished.shows(done, clock.endedAt(done), over.plus(JustFinished.KEEP)))
        // A "Postponed" detail means the game is not counted as played.
        assertFalse(JustFinished.played(done.copy(detail = "Postponed")))
        // shown takes the end time from the lookup, here the recorded sighting.
        assertEquals(listOf("NFL:1"), SportsFeed.shown(listOf(done), over, { clock.endedAt(it)!! }).map { it.id })
    }

    @Test fun redZoneCardRunsOnSundayAfternoons() {
        val sunday = listOf(nfl("a", "2026-09-13T17:00:00Z", GameState.LIVE), nfl("b", "2026-09-13T20:25:00Z", GameState.PRE))
        // At 18:00 one game is live, so the card's state is LIVE. Its id comes from the day
        // through RedZone.idFor.
        val card = RedZone.card(sunday, Instant.parse("2026-09-13T18:00:00Z"))!!
        assertEquals(RedZone.idFor(java.time.LocalDate.parse("2026-09-13")), card.id)
        assertTrue(card.isRedZone && card.isEventCard)
        assertEquals(GameState.LIVE, card.state)
        // The same games give no card a day later.
        assertNull(RedZone.card(sunday, Instant.parse("2026-09-14T18:00:00Z")))
    }
}

class GolfWallTest {
    @Test fun aLiveMajorWallLeadsWithBroadcastsThenFeaturedFeeds() {
        // The factory builds channels from a display name and group title.
        val f = com.taldeno.gameday.match.Channel.Factory()
        val cbs = f.create(1, "US: CBS HD", "US| SPORTS")
        val amen = f.create(2, "US: Masters Amen Corner", "US| GOLF")
        val holes = f.create(3, "US: Masters Holes 15 & 16", "US| GOLF")
        val other = f.create(4, "US: Featured Groups", "US| GOLF")
        val game = Game("GOLF:1", League.GOLF, Instant.parse("2026-04-09T12:00:00Z"), GameState.LIVE, "R1", null, null, null, null,
            listOf("CBS"), title = "Masters Tournament", subtitle = "Round 1")
        // The one stream option marks channel 1 as the broadcast. The two named course feeds
        // become featured, and "Featured Groups" is left off the wall.
        val wall = GolfWalls.build(game, listOf(com.taldeno.gameday.match.StreamOption(cbs, "CBS", 80, "CBS")), listOf(cbs, amen, holes, other))!!
        assertEquals(listOf("Broadcast", "Featured"), wall.sections.map { it.title })
        assertEquals(listOf(1L, 2L, 3L), wall.all.map { it.channel.id })
        // The subtitle joins the round with the count of featured feeds.
        assertEquals("Round 1 · 2 featured feeds", wall.subtitle)
        assertTrue(wall.isBroadcast(1) && !wall.isBroadcast(2))
        // A game that is not yet live gets no wall.
        assertNull(GolfWalls.build(game.copy(state = GameState.PRE), emptyList(), listOf(amen)))
    }
}
