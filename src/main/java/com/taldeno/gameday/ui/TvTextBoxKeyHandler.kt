/*
 * For each key event that reaches the editing field before the field itself, decides whether to
 * let it through, show the keyboard, or leave the box.
 */
package com.taldeno.gameday.ui

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class TvTextBoxKeyHandler(
    private val keys: SoftwareKeyboardController?,
    private val onLeave: (FocusDirection) -> Unit,
    private val now: BoxFocus,
    private val tile: FocusRequester
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
        return handleKey(event)
    }

    /**
     * TvTextKeys.whileEditing maps the key code and press state to an action; only PASS returns
     * false, and every other action consumes the key.
     */
    public fun handleKey(e: KeyEvent): Boolean {
        val code = e.nativeKeyEvent.keyCode
        val down = e.type == KeyEventType.KeyDown
        val action = TvTextKeys.whileEditing(code, down)
        return if (action == TvTextKeys.Action.PASS) {
            false
        } else {
            if (action == TvTextKeys.Action.KEYBOARD) {
                keys?.show()
            } else if (TvTextKeys.leaves(action)) {
                // Focus is released to tile before onLeave moves in the mapped direction.
                tvEditableBoxRelease(now, keys, tile)
                onLeave(TvTextKeys.direction(action))
            }
            true
        }
    }
}
