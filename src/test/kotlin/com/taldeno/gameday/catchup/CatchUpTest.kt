/*
 * Checks how ReplayFinder picks a replay of a finished game and how CatchUpSession turns it into a
 * timeshift URL. The first test follows one game from the chosen stream through the path-form URL
 * to its single fallback to the query form after a 404. The second shows the reason given for each
 * refusal. All times are fixed, so the expected URLs can be written out in full.
 */
package com.taldeno.gameday.catchup

import com.taldeno.gameday.data.Creds
import com.taldeno.gameday.data.TimeshiftForm
import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.StreamOption
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CatchUpTest {

    private val now = Instant.parse("2026-03-07T18:00:00Z")
    /**
     * The 30 seconds past the minute do not appear in the expected URLs, whose start is written
     * only to the minute.
     */
    private val kickoff = Instant.parse("2026-03-07T15:00:30Z")
    /**
     * London keeps UTC in early March, so the local times in the URLs equal the UTC ones.
     */
    private val zone = ZoneId.of("Europe/London")

    private fun game(state: GameState = GameState.POST, start: Instant = kickoff) =
        Game("g1", League.EPL, start, state, "FT", null, null, "2", "1", emptyList())

    private fun stream(id: Long, name: String, days: Int) =
        StreamOption(Channel(id, name, "UK", name.lowercase(), "uk", "GB", archiveDays = days), name, 1)

    @Test
    fun aFinishedGameReplaysFromTheLeadInOnTheArchiveUrl() {
        val streams = listOf(stream(1, "Live Only", 0), stream(2, "Sky Sports", 3), stream(3, "TNT", 2))
        // pinned = 3 picks TNT even though Sky Sports keeps more archive days, and the stream with
        // 0 archive days is no candidate.
        val check = ReplayFinder.kickoff(game(), streams, emptySet(), now, pinned = 3)
        assertEquals(KickoffReason.OK, check.reason)
        val o = check.option!!
        assertEquals(3L, o.streamId)
        assertEquals(kickoff, o.kickoff)
        assertEquals(kickoff.minus(ReplayFinder.LEAD), o.from)
        assertEquals(kickoff.plus(Duration.ofMinutes(125)), o.end)

        val cursor = ReplayFinder.cursorFor(o, zone, now, 0L)
        val session = CatchUpSession(o.streamId, zone, "Arsenal v Chelsea", o.kickoff, cursor, TimeshiftForm.PATH)
        val creds = Creds("http://tv.example:8080", "ann", "p w")
        // The space in the password is percent-encoded, and hls = false gives the .ts ending.
        assertEquals("http://tv.example:8080/timeshift/ann/p%20w/131/2026-03-07:14-55/3.ts", session.url(creds, hls = false))

        val php = session.afterHttpError(404)!!
        assertEquals(
            "http://tv.example:8080/streaming/timeshift.php?username=ann&password=p%20w&stream=3&start=2026-03-07:14-55&duration=131&extension=m3u8",
            php.url(creds, hls = true),
        )
        // Only one fallback exists: the query form has none of its own, and a 500 gives none at
        // all.
        assertNull(php.afterHttpError(404))
        assertNull(session.afterHttpError(500))
    }

    @Test
    fun gamesThatCannotBeReplayedSayWhy() {
        val sky = listOf(stream(2, "Sky Sports", 3))
        assertEquals(KickoffReason.NOT_STARTED, ReplayFinder.kickoff(game(GameState.PRE), sky, emptySet(), now).reason)
        assertEquals(KickoffReason.NO_ARCHIVE_COPY, ReplayFinder.kickoff(game(), listOf(stream(1, "Live", 0)), emptySet(), now).reason)
        val old = game(start = now.minus(Duration.ofDays(4)))
        // Four days back is past the three days Sky Sports keeps.
        assertEquals(KickoffReason.OUTSIDE_WINDOW, ReplayFinder.kickoff(old, sky, emptySet(), now).reason)
    }
}
