/*
 * On disposal, decrements SetupFocus's bar count and clears its main and secondary focus flags.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.DisposableEffectResult

internal class SetupFocusDisposable(private val focus: SetupFocus) : DisposableEffectResult{
    override fun dispose() {
        focus.bars--
        focus.mainFocused = false
        focus.secondaryFocused = false
    }
}
