/*
 * Runs when a disposable effect leaves composition: if the box is still editing, it tells the
 * current opened callback that editing closed.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class TvTextBoxDisposable(
    private val editing: MutableState<Boolean>,
    private val opened: State<(Boolean) -> Unit>
) : DisposableEffectResult {
    override fun dispose() {
        if (editing.value) {
            opened.value.invoke(false)
        }
    }
}
