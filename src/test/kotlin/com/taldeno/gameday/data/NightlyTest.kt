/*
 * Drives NightlyRefresh with a fixed clock, a stubbed busy check, stubbed stamps and a stubbed
 * part runner, collecting its log lines into log. It also checks NightlyPlan's choice of due
 * parts, its next-night delay and its settings line. ProviderGuard holds global state, so it is
 * reset after every test.
 */
package com.taldeno.gameday.data

import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The nightly run engine and the plan it follows. */
class NightlyTest {
    private val now = 10L * 24 * 3600_000
    private val log = mutableListOf<String>()

    @After fun reset() = ProviderGuard.resetForTest()

    private fun stamps(channelsAt: Long = 0, vod: Map<VodKind, Long> = emptyMap(), guide: Long? = null) =
        NightlyPlan.Stamps(SourceKind.XTREAM, channelsAt, vod, 0L, guide)

    /**
     * pause is a no-op so a run never waits between parts, and lock defaults to a free Mutex so
     * the channels part may run.
     */
    private fun refresh(stamps: NightlyPlan.Stamps, busy: () -> String? = { null }, lock: Mutex = Mutex(),
                        part: suspend (NightlyPart) -> String = { "ok" }) =
        NightlyRefresh({ now }, busy, { stamps }, part, { log += it }, pause = {}, channelLock = lock)

    @Test fun runsEveryDuePartInTurn() = runBlocking {
        val ran = mutableListOf<NightlyPart>()
        // Channels stamped 0 and movies stamped 1 are stale, series stamped now is fresh, and a
        // guide at now - 1 is still due, so the expected order is channels, movies, guide.
        val result = refresh(stamps(vod = mapOf(VodKind.MOVIE to 1L, VodKind.SERIES to now), guide = now - 1)) {
            ran += it; "done"
        }.run()
        assertEquals(listOf(NightlyPart.CHANNELS, NightlyPart.MOVIES, NightlyPart.GUIDE), ran)
        assertEquals(ran, result.ran)
        assertEquals(null, result.stopped)
        assertTrue(log.any { it.startsWith("channels: done in") })
    }

    @Test fun stopsAndSkips() = runBlocking {
        // Nothing is due when every list is fresh and no kind was ever loaded.
        assertEquals(emptyList<NightlyPart>(), NightlyPlan.due(stamps(channelsAt = now), now))
        assertEquals("watching", refresh(stamps(), busy = { "watching" }).run().stopped)

        // A held channel lock skips the channels part only; a failing part doesn't stop the rest.
        val lock = Mutex().apply { tryLock() }
        // The held lock skips channels and the guide error is logged by exception class without
        // setting stopped, so ran stays empty.
        val r = refresh(stamps(guide = 0), lock = lock) { if (it == NightlyPart.GUIDE) error("boom") else "ok" }.run()
        assertEquals(emptyList<NightlyPart>(), r.ran)
        assertTrue(log.contains("guide failed: IllegalStateException"))

        // A provider refusal ends the night.
        val paused = refresh(stamps(guide = 0)) { ProviderGuard.record(403); "never" }.run()
        // Recording 403 inside a part stops the run with PAUSED, and the pause stays in
        // ProviderGuard, so a fresh run with no due part stops the same way.
        assertEquals(NightlyRefresh.PAUSED, paused.stopped)
        assertEquals(NightlyRefresh.PAUSED, refresh(stamps()).run().stopped)
    }

    @Test fun plansTheNextNight() {
        val zone = ZoneId.of("Europe/London")
        val evening = ZonedDateTime.of(2026, 6, 1, 22, 0, 0, 0, zone)
        // From 22:00 with 30 the wait is 5 h 30 min, and from 03:00 with 60 it is one hour, so the
        // expected runs land at 03:30 and 04:00.
        assertEquals((5 * 60 + 30) * 60_000L, NightlyPlan.delayMs(evening, 30))
        assertEquals(3_600_000L, NightlyPlan.delayMs(evening.withHour(3), 60))
        val line = NightlyPlan.settingsLine(evening.toInstant().toEpochMilli(), evening.plusHours(1).toInstant().toEpochMilli(), zone)
        assertTrue(line, line.endsWith("\u00b7 last today 22:00"))
    }
}
