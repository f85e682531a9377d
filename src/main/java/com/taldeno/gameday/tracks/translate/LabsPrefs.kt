/*
 * Persists the labs flag as one boolean in the caller's SharedPreferences, where an absent key
 * reads as false.
 */
package com.taldeno.gameday.tracks.translate

import android.content.SharedPreferences

// Experimental features toggle, off by default
object LabsPrefs {
    private const val KEY = "labs_on"
    fun on(prefs: SharedPreferences): Boolean = prefs.getBoolean(KEY, false)
    /**
     * apply() writes asynchronously, so this returns before the value reaches disk.
     */
    fun set(prefs: SharedPreferences, on: Boolean) { prefs.edit().putBoolean(KEY, on).apply() }
}
