package com.taldeno.gameday

import android.app.Application
import com.taldeno.gameday.profiles.Profiles
import com.taldeno.gameday.tracks.TrackPrefs

/** Saves the translate queue using the UI profile's track prefs. */
internal class TranslateQueueSaver(private val model: AppViewModel, private val app: Application) {
    suspend operator fun invoke() {
        // Failures are ignored.
        runCatching {
            // Track prefs come from the UI profile, not from any profile passed in.
            model.vod.saveTranslateQueue(TrackPrefs.load(Profiles.ui(app)))
        }
    }
}
