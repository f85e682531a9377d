package com.taldeno.gameday.ui

import android.content.Context
import android.content.SharedPreferences

import com.taldeno.gameday.profiles.Profiles
import com.taldeno.gameday.tracks.TrackPrefs

/** Single accessor for the UI [SharedPreferences] backing [TrackPrefs];
 *  [TrackPrefs.load]/[TrackPrefs.save] own the keys. */
object TrackPrefsStore {
    /**
     * Track preferences live in the per-profile UI store returned by Profiles.ui.
     */
    fun prefs(context: Context): SharedPreferences = Profiles.ui(context)
    /**
     * The file is resolved on each call, never cached, so loading after a profile switch reads
     * that profile's preferences.
     */
    fun load(context: Context): TrackPrefs = TrackPrefs.load(prefs(context))
    fun save(context: Context, p: TrackPrefs) = TrackPrefs.save(prefs(context), p)
}
