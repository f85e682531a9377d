/*
 * Focus callback for one episode row that writes its episode into the shared state when focus
 * arrives and leaves it untouched when focus goes.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

import com.taldeno.gameday.data.Episode

/**
 * Keeps focusedEp pointing at the episode that last gained focus; a blur does not clear it.
 */
internal class EpisodeRowFocus(
    private val ep: Episode,
    private val focusedEp: MutableState<Episode>,
) : Function1<FocusState, Unit> {

    override fun invoke(it: FocusState) {
        if (it.isFocused) {
            focusedEp.value = ep
        }
    }
}
