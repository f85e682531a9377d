/*
 * Maps remote key events to actions while a text box is being edited, and hands focus back to the
 * box's tile. whileEditing classifies a key, then leaves and direction turn an Up or Down result
 * into a focus move.
 */
package com.taldeno.gameday.ui

import android.view.KeyEvent
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/** Remote keys while a text box is open for typing. */
internal object TvTextKeys {
    enum class Action { PASS, KEYBOARD, UP, DOWN }

    /** The box's text on opening: all of it selected, or the caret at its end. */
    fun opening(value: String, selectAll: Boolean): TextFieldValue =
        TextFieldValue(value, if (selectAll) TextRange(0, value.length) else TextRange(value.length))

    /** OK raises the on-screen keyboard; Up/Down leave the box; every other key types. */
    fun whileEditing(keyCode: Int, down: Boolean): Action = when {
        // Key-up events always pass, so each press is handled once, on key-down.
        !down -> Action.PASS
        keyCode == KeyEvent.KEYCODE_DPAD_CENTER -> Action.KEYBOARD
        keyCode == KeyEvent.KEYCODE_DPAD_UP -> Action.UP
        keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> Action.DOWN
        else -> Action.PASS
    }

    fun leaves(action: Action): Boolean = action == Action.UP || action == Action.DOWN

    /**
     * Every action other than UP maps to Down, so call this only when leaves is true.
     */
    fun direction(action: Action): FocusDirection = if (action == Action.UP) FocusDirection.Up else FocusDirection.Down
}

/** Hands focus from the field back to its tile and hides the keyboard. */
internal fun tvEditableBoxRelease(now: BoxFocus, keys: SoftwareKeyboardController?, tile: FocusRequester) {
    now.leaving = true
    keys?.hide()
    // requestFocus throws when the tile's requester is not attached, so a failure is ignored.
    runCatching { tile.requestFocus() }
}
