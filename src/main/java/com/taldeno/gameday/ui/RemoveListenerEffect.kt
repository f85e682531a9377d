/*
 * Removes the caption listener from the player when a Compose disposable effect ends.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.common.Player

private class RemoveListenerEffect(
    private val scope: DisposableEffectScope,
    private val player: Player,
    private val listener: LiveCaptionListener,
) : DisposableEffectResult {
    /**
     * Any exception from removeListener is swallowed, and the trailing let {} makes dispose return
     * Unit.
     */
    override fun dispose() = runCatching { player.removeListener(listener) }.let {}
}
