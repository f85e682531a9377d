/*
 * Passes each Tracks update from the player to onTracksChanged. Along with it go the cue tap,
 * track preferences, context, scope and the screen's index and status states, so track handling
 * can be attached as a (Tracks) -> Unit.
 */
package com.taldeno.gameday.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodCopy
import com.taldeno.gameday.tracks.TrackPrefs
import com.taldeno.gameday.tracks.translate.CueTap

import kotlinx.coroutines.CoroutineScope

// Forwards player track changes to the screen's handler.
class TrackChangeHandler(
    private val tap: CueTap,
    private val prefs: TrackPrefs,
    private val player: ExoPlayer,
    private val subsState: TranslatedSubsState,
    private val isOpen: MutableState<Boolean>,
    private val copyState: MutableState<VodCopy?>,
    private val selectedIndex: MutableIntState,
    private val trackIndex: MutableIntState,
    private val model: VodModel,
    private val enabled: Boolean,
    private val status: MutableState<String?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val pendingIndex: MutableIntState
) : (Tracks) -> Unit {
    /**
     * enabled is a plain Boolean copied in at construction, unlike the state holders, so a later
     * change to it reaches onTracksChanged only through a new handler. selectedIndex, trackIndex
     * and pendingIndex are all MutableIntState, which makes their order matter.
     */
    override fun invoke(tracks: Tracks): Unit = onTracksChanged(
        tap, prefs, player, subsState, isOpen, copyState, selectedIndex,
        trackIndex, model, enabled, status, context, scope, pendingIndex,
        tracks,
    )
}
