/*
 * On disposal, closes the desk's own subtitles for the owner, and skips this when either is null.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.DisposableEffectResult

import com.taldeno.gameday.tracks.own.OwnSubsDesk

class OwnSubsDisposer(private val ownSubs: OwnSubsDesk?, private val ownOwner: Any?) : DisposableEffectResult {
    override fun dispose() { if (ownOwner != null) ownSubs?.close(ownOwner) }
}
