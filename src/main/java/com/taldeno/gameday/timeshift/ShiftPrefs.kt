package com.taldeno.gameday.timeshift

import android.content.Context
import android.content.SharedPreferences

import com.taldeno.gameday.profiles.Profiles

/**
 * One switch for the pause and rewind feature, stored in the profile's UI preferences. Default on.
 */
object ShiftPrefs {
    private fun prefs(context: Context): SharedPreferences = Profiles.ui(context)

    /**
     * A missing key reads as true, so the feature is on until the switch is turned off.
     */
    fun enabled(context: Context): Boolean = prefs(context).getBoolean(KEY, true)

    fun set(context: Context, on: Boolean) {
        // apply() writes to disk in the background, while the in-memory value is updated at once
        // for the next read.
        prefs(context).edit().putBoolean(KEY, on).apply()
    }

    private const val KEY = "pause_rewind"
}
