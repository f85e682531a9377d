/*
 * On fresh prefs, loadHidden must hide every league outside League.LEGACY and record all league
 * names under KNOWN. migrate must return null once every league is known, and newSportsNote must
 * be true for an onboarded user who has seen nothing.
 */
package com.taldeno.gameday

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.taldeno.gameday.match.League
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LeaguePrefsTest {
    @Test
    fun newLeaguesStartHiddenAndAreRememberedAsKnown() {
        // A prefs file that no earlier step has written, so no KNOWN set exists yet.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("t", Context.MODE_PRIVATE)
        val legacy = League.LEGACY.map { it.name }.toSet()
        val hidden = LeaguePrefs.loadHidden(prefs)
        assertEquals(League.entries.filter { it.name !in legacy }.toSet(), hidden)
        assertEquals(League.entries.map { it.name }.toSet(), prefs.getStringSet(LeaguePrefs.KNOWN, null))
        // With every league known, nothing new is stored.
        assertNull(LeaguePrefs.migrate(emptySet(), League.entries.map { it.name }.toSet(), League.entries.map { it.name }, emptyList()))
        assertTrue(LeaguePrefs.newSportsNote(onboarded = true, seen = 0))
    }
}
