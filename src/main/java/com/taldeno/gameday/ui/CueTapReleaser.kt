/*
 * Clears the tap's decision callback when the Compose effect that holds it is disposed.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.DisposableEffectResult

import com.taldeno.gameday.tracks.translate.CueTap

class CueTapReleaser(private val tap: CueTap) : DisposableEffectResult {
    override fun dispose() { tap.onDecided = null }
}
