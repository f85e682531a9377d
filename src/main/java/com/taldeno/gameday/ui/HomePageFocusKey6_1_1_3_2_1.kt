/*
 * Binds the requester map, HomeNav and focused-key state to the shared focusKey helper, so callers
 * build a focus Modifier from a key string alone.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

internal class HomePageFocusKey6_1_1_3_2_1(
    private val requesters: HashMap<String, FocusRequester>,
    private val nav: HomeNav,
    private val focused: MutableState<String?>,
) : (String) -> Modifier {
    override fun invoke(key: String): Modifier = focusKey(
        requesters = requesters,
        nav = nav,
        focused = focused,
        key = key,
    )
}
