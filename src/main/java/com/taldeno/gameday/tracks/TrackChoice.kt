package com.taldeno.gameday.tracks

/**
 * The active audio and text track selections for the current video.
 * A null track means none is selected.
 */
data class TrackChoice(
    val audio: TrackInfo?,
    val text: TrackInfo?,
)
