/*
 * Holds every argument of one tvTextBoxContent call so that the call can be replayed later as a
 * function of a Composer and an Int.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

class TvTextBoxLambda4(
    val value: String,
    val onValueChange: (String) -> Unit,
    val modifier: Modifier,
    val label: String,
    val requester: FocusRequester,
    val fontSize: Long,
    val keyboard: Int,
    val imeAction: Int,
    val onImeAction: () -> Unit,
    val leading: ((Boolean, Composer?, Int) -> Unit)?,
    val editing: Boolean,
    val onFocus: ((Boolean) -> Unit)?,
    val placeholder: String?,
    val onLeave: (() -> Unit)?,
    val first: Int,
    val second: Int,
    val third: Int
) : (Composer?, Int) -> Unit {
    override fun invoke(p1: Composer?, p2: Int) {
        // Captured values go through in their declared order, then the composer and Int passed to
        // invoke are appended unchanged.
        tvTextBoxContent(value, onValueChange, modifier, label, requester, fontSize, keyboard, imeAction, onImeAction, leading, editing, onFocus, placeholder, onLeave, first, second, third, p1, p2)
    }
}
