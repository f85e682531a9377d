/*
 * Captures the arguments of a tvTextBoxContent call with the longer parameter list, including
 * onClick, selectOnOpen, password and onChange, and replays that call when invoked with a composer
 * and an Int.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

class TvTextBoxLambda9(
    val value: String,
    val onValueChange: (String) -> Unit,
    val editing: Boolean,
    val requester: FocusRequester,
    val onImeAction: () -> Unit,
    val onFocus: (Boolean) -> Unit,
    val onLeave: (() -> Unit)?,
    val modifier: Modifier,
    val placeholder: String?,
    val fontSize: Long,
    val keyboard: Int,
    val imeAction: Int,
    val onClick: (() -> Unit)?,
    val selectOnOpen: Boolean,
    val leading: ((Boolean, Composer?, Int) -> Unit)?,
    val password: Boolean,
    val onChange: ((String) -> Unit)?,
    val first: Int,
    val second: Int,
    val third: Int
) : (Composer?, Int) -> Unit {
    override fun invoke(p1: Composer?, p2: Int) {
        // Arguments follow the constructor's order with p1 and p2 last, so any change to the field
        // order must be made here as well.
        tvTextBoxContent(value, onValueChange, editing, requester, onImeAction, onFocus, onLeave, modifier, placeholder, fontSize, keyboard, imeAction, onClick, selectOnOpen, leading, password, onChange, first, second, third, p1, p2)
    }
}
