/*
 * Tests for wall planning. Two league calendars are read from JSON: one in labelled weekly
 * entries, one as a plain list of dates. They are stored through WallData in a temporary file, and
 * WallData.inputs is turned into WallSchedule plans for each WallKind. Matchday probes stored with
 * putProbe change what toProbe still asks for, and how sure a planned matchday is. Hand-written
 * events parsed by StaticWalls feed the court wall. GameWalls folds games that start together into
 * one matchday card.
 */
package com.taldeno.gameday.walls

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WallsTest {
    private val now = Instant.parse("2026-09-06T12:00:00Z") // a Sunday
    /**
     * The wall ids join the season year, the calendar's value and the week's value, so year 2026,
     * "2" and "1" give nfl-2026-2-1.
     */
    private val nfl = Json.parseToJsonElement("""{"leagues":[{"season":{"year":2026},"calendar":[
        {"label":"Regular Season","value":"2","entries":[
          {"label":"Week 1","value":"1","startDate":"2026-09-09T07:00Z","endDate":"2026-09-16T06:59Z"},
          {"label":"Week 2","value":"2","startDate":"2026-09-16T07:00Z","endDate":"2026-09-23T06:59Z"}]}]}]}""").jsonObject
    /**
     * The "junk" entry is not a date. Only the two real dates become matchdays below.
     */
    private val epl = Json.parseToJsonElement("""{"leagues":[{"season":{"year":2026},
        "calendar":["2026-09-12T07:00Z","2026-09-19T07:00Z","junk"]}]}""").jsonObject

    @Test fun plansComeFromSavedCalendarsAndProbes() {
        val dir = Files.createTempDirectory("walls").toFile()
        val data = WallData(File(dir, "walls.json"))
        listOf(League.NFL to nfl, League.EPL to epl).forEach { (l, root) -> data.putCalendar(WallCalendars.parse(l, root, now)!!) }
        val on = setOf(League.NFL, League.EPL)
        var at = data.inputs(now, ZoneOffset.UTC, emptyList(), emptyList(), on)

        val sunday = WallSchedule.plan(WallKind.SUNDAY, at)
        assertEquals(listOf("nfl-2026-2-1", "nfl-2026-2-2"), sunday.upcoming.map { it.id })
        assertEquals("NFL Week 1", sunday.upcoming[0].name)
        // The wall starts on the Sunday of the week at 17:00 UTC, not at the calendar entry's
        // 07:00 start.
        assertEquals(Instant.parse("2026-09-13T17:00:00Z"), sunday.upcoming[0].start)

        // The next Saturday is within a week and not probed yet.
        assertEquals(listOf(League.EPL to LocalDate.parse("2026-09-12")), WallSchedule.toProbe(at))
        // A probe of the Saturday records its first kickoff, 10 matches, and the time it was
        // probed.
        data.putProbe(MatchdayProbe(League.EPL, "2026-09-12", Instant.parse("2026-09-12T11:30:00Z").toEpochMilli(), 10, now.toEpochMilli()))
        // A fresh WallData over the same file sees the stored probe, so putProbe writes to the
        // file.
        at = WallData(File(dir, "walls.json")).inputs(now, ZoneOffset.UTC, emptyList(), emptyList(), on)
        assertTrue(WallSchedule.toProbe(at).isEmpty())
        val md = WallSchedule.plan(WallKind.MATCHDAY, at).upcoming
        assertEquals(listOf("md-epl-20260912", "md-epl-20260919"), md.map { it.id })
        assertEquals(listOf("10 matches", ""), md.map { it.detail })
        // The probed Saturday is firm and shows its match count. The next one, never probed, is
        // tentative and has no detail.
        assertEquals(listOf(false, true), md.map { it.tentative })

        assertEquals(true, WallSchedule.plan(WallKind.PIT, at).off)
    }

    @Test fun handAuthoredEventsFillTheCourtWall() {
        val text = """{"updated":"2026-09-01","events":[
            {"id":"us-open","wall":"court","name":"US Open","tier":"Grand Slam","start":"2026-09-20","end":"2026-09-27","tz":"America/New_York"},
            {"id":"Bad Id","wall":"court","name":"Nope","start":"2026-09-20","end":"2026-09-21"},
            {"id":"late","wall":"court","name":"Backwards","start":"2026-09-20","end":"2026-09-10"}]}"""
        // "Bad Id", with its space and capitals, and "late", whose end comes before its start, are
        // both dropped.
        val statics = StaticWalls.parse(text)!!
        assertEquals(listOf("us-open"), statics.events.map { it.id })
        // A file with no usable events parses to null rather than to an empty set.
        assertEquals(null, StaticWalls.parse("""{"events":[]}"""))
        // A null file still gives inputs, built only from the arguments.
        val at = WallData(null).inputs(now, ZoneOffset.UTC, statics.events, emptyList(), setOf(League.ATP))
        val court = WallSchedule.plan(WallKind.COURT, at)
        assertEquals(false, court.off)
        val date = court.upcoming.single()
        assertEquals("US Open" to true, date.name to date.headline)
        assertEquals(LocalDate.parse("2026-09-20"), date.day)
    }

    @Test fun threeKickoffsTogetherMakeAMatchdayCard() {
        fun game(id: Int, at: String, state: GameState = GameState.PRE) =
            Game("EPL:$id", League.EPL, Instant.parse(at), state, "", null, null, null, null, emptyList())
        // Two kickoffs at 14:00, one of them live, and one at 16:30 fall on the same day.
        val games = listOf(game(1, "2026-09-12T14:00:00Z", GameState.LIVE), game(2, "2026-09-12T14:00:00Z"), game(3, "2026-09-12T16:30:00Z"))
        val cards = GameWalls.cards(games, setOf(League.EPL, League.NFL), Instant.parse("2026-09-12T14:30:00Z"), hideSunday = false)
        val card = cards.single()
        assertTrue(GameWalls.isMatchday(card) && card.isWallCard)
        // The card is live because one of its games is.
        assertEquals(GameState.LIVE, card.state)
        // matchday gives the earliest kickoff and the count. With only two games it gives null.
        assertEquals(Instant.parse("2026-09-12T14:00:00Z") to 3, WallCalendars.matchday(games))
        assertEquals(null, WallCalendars.matchday(games.take(2)))
    }
}
