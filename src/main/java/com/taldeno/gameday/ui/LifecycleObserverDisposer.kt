/*
 * Holds one lifecycle and one event observer, and removes that observer from that lifecycle when
 * the effect result is disposed.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver

/** Deregisters a lifecycle observer when its DisposableEffect leaves composition. */
    class LifecycleObserverDisposer(
        private val lifecycle: Lifecycle,
        private val observer: LifecycleEventObserver,
    ) : DisposableEffectResult {
        /**
         * Removal targets the instance given to the constructor, so the effect should have added
         * that same observer to the same lifecycle.
         */
        override fun dispose() { lifecycle.removeObserver(observer) }
    }
