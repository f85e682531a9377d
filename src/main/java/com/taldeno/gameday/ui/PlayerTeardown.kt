package com.taldeno.gameday.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import com.taldeno.gameday.VodModel

// Saves the position first, then removes the listener, releases the player
// and hangs up the connection.
class PlayerTeardown(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val connections: OneConnection,
    private val model: VodModel,
    private val duration: MutableLongState,
    private val play: MutableState<VodPlay>,
) : DisposableEffectResult {
    override fun dispose() {
        // Saving must come before release, since the position and duration are read from the
        // player.
        saveNow(player, model, duration, play)
        // The listener is removed before release so no callbacks arrive during teardown.
        player.removeListener(listener)
        player.release()
        connections.hangUp()
    }
}
