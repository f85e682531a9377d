package com.taldeno.gameday.ui

import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.text.CueGroup

/**
 * Keeps the caption state in step with the player's text tracks and
 * records once any cues have arrived.
 */
internal class LiveCaptionListener(
    private val state: LiveCaptionState,
) : Player.Listener {
    override fun onTracksChanged(tracks: Tracks) {
        // Only the second part of what infos returns is kept; the first is ignored here.
        state.text = tracks.infos().second
    }

    override fun onCues(cueGroup: CueGroup) {
        // Empty cue groups leave the flag unchanged, so it only ever turns true.
        if (cueGroup.cues.isNotEmpty()) state.cuesSeen = true
    }
}
