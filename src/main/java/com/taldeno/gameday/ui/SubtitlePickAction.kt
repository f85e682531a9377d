/*
 * Wraps one subtitle track so that invoking it passes that track to onText.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.tracks.TrackInfo

/** Pick one subtitle track. */
internal class SubtitlePickAction(
    private val onText: (TrackInfo?) -> Unit,
    private val t: TrackInfo,
) : Function0<Unit> {
    override fun invoke() = onText(t)
}
