/*
 * Undoes one hold on a ShowTarget by lowering its holder count on dispose.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.DisposableEffectResult

internal class HoldingDisposable(private val target: ShowTarget) : DisposableEffectResult {
    override fun dispose() {
        target.holders--
    }
}
