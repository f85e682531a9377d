package com.taldeno.gameday.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldeno.gameday.tracks.TrackPrefs

// Function1<TrackPrefs, Unit> that hands picked track prefs to the subtitles pane's set.
internal class SubtitlesPaneSetPrefs(private final val context: Context, private final val prefsDelegate: MutableState<TrackPrefs>) : Function1<TrackPrefs, Unit> {

    override fun invoke(prefs: TrackPrefs) {
        // Each pick is forwarded with the context and the state holder, leaving it to
        // subtitlesPaneSet to store the new prefs in that state.
        subtitlesPaneSet(context, prefsDelegate, prefs);
    }
}
