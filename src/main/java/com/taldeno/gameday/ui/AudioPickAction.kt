/*
 * Wraps one audio track so that invoking it passes that track to onAudio.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.tracks.TrackInfo

/** Pick one audio track. */
private class AudioPickAction(
    private val onAudio: (TrackInfo?) -> Unit,
    private val a: TrackInfo,
) : Function0<Unit> {
    override fun invoke() = onAudio(a)
}
