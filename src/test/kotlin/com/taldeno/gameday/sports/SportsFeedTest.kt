/*
 * Drives SportsFeed with a fake SportsSource and a movable clock. tick() fetches for the enabled
 * leagues, publishes to scores and returns how many fetches it made. guarded wraps a fetch so that
 * a Refused answer pauses every later tick. FileStore keeps that pause across new feed instances
 * on the same file.
 */
package com.taldeno.gameday.sports

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SportsFeedTest {
    private var t = Instant.parse("2026-03-07T18:00:00Z")
    private val asked = ArrayList<Pair<League, LocalDate?>>()
    private val source = object : SportsSource {
        override val name = "test"
        // BOXING is not covered, so only NBA is fetched, and non-event leagues are fetched by
        // date.
        override fun covers(league: League) = league != League.BOXING
        override fun dated(league: League) = !league.isEvent
        override suspend fun fetch(league: League, date: LocalDate?): SportsSource.Answer {
            asked += league to date
            // UFC always refuses with 429, which the test uses to start a pause.
            if (league == League.UFC) throw SportsSource.Refused(429)
            // Games exist only for the clock's day: one live, and one that started nine hours
            // earlier and is final.
            val games = if (date == LocalDate.parse("2026-03-07")) listOf(
                Game("NBA:live", league, t.minusSeconds(3600), GameState.LIVE, "Q3", null, null, "70", "68", emptyList()),
                Game("NBA:old", league, t.minus(Duration.ofHours(9)), GameState.POST, "Final", null, null, "99", "98", emptyList()),
            ) else emptyList()
            // The one-minute max age keeps a second tick at the same time from fetching again.
            return SportsSource.Answer(games, Duration.ofMinutes(1))
        }
    }

    @Test fun pollingFetchesEachKeyShowsLiveGamesAndPausesOnRefusal() = runBlocking {
        val file = File(Files.createTempDirectory("feed").toFile(), "scores.json")
        val feed = SportsFeed(source, { listOf(League.NBA, League.BOXING) }, { t }, SportsFeed.FileStore(file))
        // The first tick makes one fetch per day in DAYS.
        assertEquals(SportsFeed.DAYS.count(), feed.tick())
        val scores = feed.scores.value
        assertTrue(scores.ready)
        // shown keeps the live game and drops the one finished hours ago.
        assertEquals(listOf("NBA:live"), SportsFeed.shown(scores.games, t).map { it.id })
        assertEquals(0, feed.tick())

        // A refusal pauses every request for a while, and the pause is saved.
        assertThrows(SportsSource.Refused::class.java) { runBlocking { feed.guarded { source.fetch(League.UFC, null) } } }
        val size = asked.size
        // Even a forced tick makes no request during the pause.
        assertEquals(0, feed.tick(force = true))
        assertEquals(size, asked.size)
        assertNotNull(feed.scores.value.pausedUntil)
        // A new feed on the same file loads the saved pause and also makes no request.
        val reloaded = SportsFeed(source, { listOf(League.NBA) }, { t }, SportsFeed.FileStore(file))
        assertEquals(0, reloaded.tick(force = true))
        // 18:00 plus 30 minutes, formatted in UTC, reads as 6:30 PM.
        assertEquals("Scores paused until 6:30 PM", SportsFeed.pausedText(t.plus(Duration.ofMinutes(30)), java.time.ZoneOffset.UTC))
    }
}
