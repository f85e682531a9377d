/*
 * Keeps the profile list, the active profile id and the ids awaiting a data wipe in one
 * SharedPreferences, and writes each change with a synchronous commit.
 */
package com.taldeno.gameday.profiles

import android.content.SharedPreferences

/**
 * The profile list, the active id and the pending wipes, in a store
 * that is not any profile's store.
 */
class ProfileStore(private val prefs: SharedPreferences) {

    companion object {
        const val FILE = "yagi_profiles"
        const val LIST = "profiles"
        const val WIPE = "pending_wipe"
        const val ACTIVE = "active"
    }

    fun list(): ProfileList =
        ProfileList.parse(prefs.getString(LIST, null))

    /**
     * A missing stored id reads as 1, and an id absent from the list, such as 3 after profile 3
     * was deleted, falls back to the first profile's id.
     */
    fun activeId(list: ProfileList = list()): Int =
        prefs.getInt(ACTIVE, 1)
            .takeIf { list.get(it) != null } ?: list.profiles.first().id

    fun setActive(id: Int) {
        prefs.edit().putInt(ACTIVE, id).commit()
    }

    fun save(list: ProfileList) {
        prefs.edit().putString(LIST, ProfileList.encode(list)).commit()
    }

    /**
     * Ids are stored as strings, and entries that do not parse as integers are dropped.
     */
    fun pendingWipes(): Set<Int> =
        (prefs.getStringSet(WIPE, emptySet()) ?: emptySet())
            .mapNotNull { it.toIntOrNull() }.toSet()

    fun setPendingWipes(ids: Set<Int>) {
        prefs.edit().putStringSet(WIPE, ids.map { it.toString() }.toSet())
            .commit()
    }
}
