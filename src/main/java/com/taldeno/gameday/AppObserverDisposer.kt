/*
 * Detaches the observer from the app lifecycle when its Compose effect is disposed, so it stops
 * receiving lifecycle events.
 */
package com.taldeno.gameday

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class AppObserverDisposer(
    private val appLifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        appLifecycle.removeObserver(observer)
    }
}
