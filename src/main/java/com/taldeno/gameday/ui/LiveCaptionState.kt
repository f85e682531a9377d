package com.taldeno.gameday.ui

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldeno.gameday.tracks.LiveCaptions
import com.taldeno.gameday.tracks.TrackInfo
import com.taldeno.gameday.tracks.TrackPrefs

/**
 * Whether live captions are on for the stream that is playing, and whether this
 * stream has any at all.
 *
 * The toggle is saved into the track settings, so both always agree.
 */
class LiveCaptionState(private val prefs: SharedPreferences) {

    /** The text tracks against which [cuesSeen] is judged. */
    var text by mutableStateOf<List<TrackInfo>>(emptyList())
        /**
         * Writable within the module, so the player can publish the current stream's text tracks.
         */
        internal set

    /** Whether this stream has actually sent caption cues. Reset by [newStream]. */
    var cuesSeen by mutableStateOf(false)
        /**
         * Set from inside the module once a cue arrives. Only newStream clears it.
         */
        internal set

    /**
     * Read from the saved settings once, at construction. Later outside edits to liveCaptions are
     * not picked up.
     */
    var on by mutableStateOf(TrackPrefs.load(prefs).liveCaptions)
        private set

    /** Whether captions can be offered for this stream. */
    val available get() = LiveCaptions.available(text, cuesSeen)

    /** Whether captions are on, or null when the label must not appear. */
    val line: Boolean? get() = if (!available) null else on

    /** Start judging a new stream from a clean slate. */
    fun newStream() { cuesSeen = false }

    /** Flip captions and save the choice to the track settings. */
    fun toggle() {
        // Flipped first, so the value saved below is the new one.
        on = !on
        // The whole settings object is reloaded and copied, so only liveCaptions changes and the
        // other track choices are kept.
        TrackPrefs.save(prefs, TrackPrefs.load(prefs).copy(liveCaptions = on))
    }
}
