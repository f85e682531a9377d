package com.taldeno.gameday.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester

/** Clears the setup focus-memory when the focused tile leaves the composition,
 *  so a removed tile doesn't leave a dangling [SetupFocus.cameFrom]. */
private class SetupTileDisposable(
    private val focus: SetupFocus,
    private val me: FocusRequester,
) : DisposableEffectResult {
    /**
     * Compared by reference, so only this tile's own requester clears the memory; another tile's
     * stays.
     */
    override fun dispose() {
        if (focus.cameFrom === me) focus.cameFrom = null
    }
}
