package com.taldeno.gameday.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import com.taldeno.gameday.timeshift.LiveShift

/**
 * Releases the ExoPlayer when the effect leaves composition. The listener is
 * removed before the player is released; then the connection is hung up, the
 * shift is released and the handoff is told that this player has left.
 */
class PlayerDisposer(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val connection: OneConnection,
    private val shift: LiveShift,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the listener first means release() fires no callbacks into this composition.
        player.removeListener(listener)
        player.release()
        connection.hangUp()
        shift.release()
        // The block passed to leave repeats hangUp and release, so both must tolerate being called
        // twice.
        PlayerHandoff.leave {
            connection.hangUp()
            shift.release()
        }
    }
}
