/*
 * Clears the leaving and field flags on now and requests focus on the field, ignoring any failure,
 * then shows the keyboard when a controller exists.
 */
package com.taldeno.gameday.ui

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

internal fun focusAndShow(now: BoxFocus, keys: SoftwareKeyboardController?, field: FocusRequester) {
    now.leaving = false
    now.field = false
    runCatching { field.requestFocus() }
    val controller = keys
    if (controller != null) {
        controller.show()
    }
}
