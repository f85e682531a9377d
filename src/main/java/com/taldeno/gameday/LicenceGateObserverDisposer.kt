/*
 * Removes the observer from the given lifecycle when its disposable Compose effect ends, so no
 * further events reach it.
 */
package com.taldeno.gameday

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LicenceGateObserverDisposer(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
