/*
 * A focus-change listener object for one season row: when that row gains focus, it writes the
 * row's season number into the shared railFocus state.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/**
 * Records which season rail entry, n, last gained focus.
 */
internal class SeasonRowFocus(
    private val n: Int,
    private val railFocus: MutableState<Int>,
) : Function1<FocusState, Unit> {

    override fun invoke(it: FocusState) {
        // Losing focus leaves railFocus unchanged, so it keeps the last focused index.
        if (it.isFocused) {
            railFocus.value = n
        }
    }
}
