/*
 * Click handler that passes its one fixed track to the audio callback each time it runs.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.tracks.TrackInfo

/** Pick an audio track in the tracks sheet. */
internal class AudioTrackClick(
    private val onAudio: (TrackInfo) -> Unit,
    private val info: TrackInfo,
) : Function0<Unit> {
    override fun invoke() = onAudio(info)
}
