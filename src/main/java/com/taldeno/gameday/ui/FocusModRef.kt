/*
 * Captures the focus target, first requester, navigation and pending hero pick once. Each call
 * then supplies only a token and pick, and gets the Modifier focusModifier builds from all six.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

internal class FocusModRef(
    private val target: String?,
    private val first: FocusRequester,
    private val nav: VodNav,
    private val pending: MutableState<HeroPick?>,
) : (String, HeroPick?) -> Modifier {
    override fun invoke(token: String, pick: HeroPick?): Modifier =
        focusModifier(target, first, nav, pending, token, pick)
}
