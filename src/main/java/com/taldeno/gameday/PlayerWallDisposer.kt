/*
 * Clears the player route's shown wall when its Compose effect is disposed.
 */
package com.taldeno.gameday

import androidx.compose.runtime.DisposableEffectResult

internal class PlayerWallDisposer(private val vm: AppViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.playerRoute.wallShown = null
    }
}
