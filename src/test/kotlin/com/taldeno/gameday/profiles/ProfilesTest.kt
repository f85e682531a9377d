/*
 * ProfileSpace is built from a lookup for SharedPreferences by name, a delete for them, and the
 * files directory. prefs(name) gives a handle whose per-profile keys go to the chosen profile's
 * file: the base name for profile 1 and the base name plus "_p" and the id otherwise. Shared keys
 * stay in the base file. The chosen profile is stored, so a fresh ProfileSpace starts on it.
 */
package com.taldeno.gameday.profiles

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Profiles: per-profile keys go to the profile's own file, shared keys stay shared, a removed profile is wiped. */
@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun raw(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * Each call builds a new ProfileSpace over the same stored prefs, so a fresh one shows what a
     * restart would read.
     */
    private fun space() = ProfileSpace({ raw(it) }, { app.deleteSharedPreferences(it) }, app.filesDir)

    @Test fun eachProfileKeepsItsOwnPrefs() {
        val space = space()
        // add takes a name and an id and returns the new profile. Names compare without case, so
        // "kid" is refused with null.
        val kid = space.add("Kid", 2)!!
        assertEquals(2, kid.id)
        assertNull(space.add("kid", 1))   // a name already taken

        // This handle is taken while profile 1 is chosen. After choose(), it reads and writes
        // profile 2's favorites, so it follows the chosen profile rather than being bound when
        // created.
        val main = space.prefs("gameday")
        main.edit().putString("favorites", "me").putString("guide_etag", "e1").commit()
        space.choose(kid.id)
        assertNull(main.getString("favorites", null))
        main.edit().putString("favorites", "kid").commit()
        // guide_etag is shared, so it stays visible after switching.
        assertEquals("e1", main.getString("guide_etag", null))
        assertEquals("kid", raw("gameday_p2").getString("favorites", null))
        assertEquals("me", raw("gameday").getString("favorites", null))

        // The next process starts on the chosen profile.
        assertEquals(2, space().activeId)

        space.choose(1)
        // Deleting profile 2 empties its own prefs file and drops it from the stored list.
        assertFalse(space.delete(kid.id, inUse = false))
        assertFalse(raw("gameday_p2").contains("favorites"))
        assertEquals(listOf(1), space().list.profiles.map { it.id })
        // The last profile can't be removed.
        assertFalse(space.delete(1))
        assertEquals(1, space.list.profiles.size)
    }
}
