/*
 * Tests how Trial settles a trial start and counts the days left. site is a server-time sample 10
 * days past CLOCK_FLOOR_MS, taken at elapsed 1 000 ms.
 */
package com.taldeno.gameday

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TrialTest {
    private val floor = Trial.CLOCK_FLOOR_MS
    private val site = Trial.SiteTime(serverMs = floor + 10 * Trial.DAY_MS, elapsedMs = 1_000, deviceMs = 0)

    @Test
    fun firstStartTakesServerTimeElseAPlausibleDeviceClock() {
        // With a sample, elapsed 5 000 is 4 000 ms after it, so the start is serverMs + 4 000 and
        // verified.
        assertEquals(Trial.Start(site.serverMs + 4_000, verified = true), Trial.settle(null, 0, site, elapsedNow = 5_000))
        // Without a sample, a device clock above the floor is kept unverified and stamped with the
        // elapsed time; one below the floor gives null.
        assertEquals(Trial.Start(floor + 1, verified = false, stampedAtElapsed = 7), Trial.settle(null, floor + 1, null, 7))
        assertNull(Trial.settle(null, floor - 1, null, 7))
    }

    @Test
    fun savedStartsAreRaisedReanchoredOrCutBack() {
        // A saved start below the floor is raised to the floor.
        assertEquals(floor, Trial.settle(Trial.Start(5, verified = true), 0, null, 0)!!.atMs)
        // An unverified start stamped at elapsed 0 lands 1 s before the sample's server time.
        assertEquals(Trial.Start(site.serverMs - 1_000, verified = true),
            Trial.settle(Trial.Start(floor + 1, verified = false, stampedAtElapsed = 0), 0, site, 1_000))
        val ahead = Trial.Start(site.serverMs + Trial.FUTURE_SKEW_MS + 1, verified = true)
        // More than FUTURE_SKEW_MS ahead of server time is cut back to serverMs, while exactly
        // FUTURE_SKEW_MS ahead is kept.
        assertEquals(Trial.Start(site.serverMs, verified = true), Trial.settle(ahead, 0, site, 1_000))
        val slightlyAhead = Trial.Start(site.serverMs + Trial.FUTURE_SKEW_MS, verified = true)
        assertEquals(slightlyAhead, Trial.settle(slightlyAhead, 0, site, 1_000))
    }

    @Test
    fun daysLeftRoundsUpAndTreatsARolledBackClockAsOver() {
        assertEquals(Trial.DAYS, Trial.daysLeft(null, 0))
        assertEquals(1, Trial.daysLeft(0, Trial.LENGTH_MS - 1))
        assertEquals(0, Trial.daysLeft(0, Trial.LENGTH_MS))
        // A clock up to a day before the start still gives 7, but one millisecond further back
        // counts as over unless trusted is true.
        assertEquals(7, Trial.daysLeft(Trial.DAY_MS * 3, Trial.DAY_MS * 2))
        assertEquals(0, Trial.daysLeft(Trial.DAY_MS * 3, Trial.DAY_MS * 2 - 1))
        assertEquals(7, Trial.daysLeft(Trial.DAY_MS * 3, 0, trusted = true))
        assertTrue(Trial.plausibleSiteTime(floor))
        assertFalse(Trial.plausibleSiteTime(floor - 1))
    }
}
