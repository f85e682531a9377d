/*
 * Passes each row key and hero pick to focusModifier, together with the stored target, first
 * requester, nav and pending state, and returns the Modifier it builds.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

internal class WaitFocusModRef(
    private val target: String?,
    private val first: FocusRequester,
    private val nav: VodNav,
    private val pending: MutableState<HeroPick?>,
) : Function2<String, HeroPick?, Modifier> {
    override fun invoke(key: String, pick: HeroPick?): Modifier = focusModifier(target, first, nav, pending, key, pick)
}
