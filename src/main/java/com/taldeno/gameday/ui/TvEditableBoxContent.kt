/*
 * Draws one padded row of an editable text box: an optional leading slot, then either a one-line
 * read-only value or a live TextField, chosen by editing. While editing, the field keeps its own
 * TextFieldValue so cursor and selection persist, sends each edit upward through onChange, and
 * takes in outside changes to value. Keys reach TvTextBoxKeyHandler before the field, and it may
 * hand focus to tile and call onLeave. On entering edit mode, focusAndShow moves focus into the
 * field and shows the keyboard.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

/**
 * The typing row of an editable box: the leading slot, then either the read value or the text field.
 */
@Composable
internal fun BoxScope.TvEditableBoxContent(
    leading: @Composable ((Boolean) -> Unit)?,
    editing: Boolean,
    password: Boolean,
    value: String,
    fontSize: TextUnit,
    now: BoxFocus,
    keys: SoftwareKeyboardController?,
    focused: MutableState<Boolean>,
    placeholder: String,
    selectOnOpen: Boolean,
    keyboard: KeyboardType,
    imeAction: ImeAction,
    tile: FocusRequester,
    onImeAction: (() -> Unit)?,
    field: FocusRequester,
    onFieldFocus: (Boolean) -> Unit,
    onLeave: (FocusDirection) -> Unit,
    onChange: ((String) -> Unit)?,
    check: MutableIntState
) {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The leading slot is told the box is active when it has focus or is being edited, so it
        // can restyle itself in either case.
        leading?.let{ it(focused.value || editing) }
        if (leading != null) Spacer(Modifier.width(12.dp))
        if (!editing) {
            // Passwords show one bullet per character, so "abc" reads as three bullets; an empty
            // value stays empty and switches to the dimmed placeholder below.
            val s = if (password) "•".repeat(value.length) else value
            Text(
                s.ifEmpty { placeholder },
                color = if (s.isEmpty()) Palette.dim else Palette.text,
                fontSize = fontSize,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        } else {
            // The initial field state, built by TvTextKeys.opening from value and selectOnOpen, is
            // remembered so it persists across recompositions; it is rebuilt only when the editing
            // branch enters composition again.
            var opening = remember { mutableStateOf(TvTextKeys.opening(value, selectOnOpen)) }
            var fieldFocused = remember { mutableStateOf(false) }
            // When value changes from outside, copy replaces only the text and keeps the current
            // selection; the check skips the write when the field's own edit already produced this
            // value.
            LaunchedEffect(value) { if (opening.value.text != value) opening.value = opening.value.copy(text = value) }
            CompositionLocalProvider(
                LocalTextSelectionColors provides TextSelectionColors(
                    handleColor = Palette.accent,
                    backgroundColor = Palette.accent.copy(alpha = 0.35f)
                )
            ) {
                // onValueChange stores the whole value locally before passing the text upward, so
                // selection and cursor moves are kept. onPreviewKeyEvent lets the key handler see
                // keys before the field does, and a true result stops the field from getting that
                // key. Every keyboard action, whatever imeAction is, calls onImeAction.
                TextField(
                    value = opening.value, onValueChange = { v -> opening.value = v; onChange?.invoke(v.text) },
                    singleLine = true, maxLines = 1, enabled = true, modifier = Modifier.fillMaxWidth().focusRequester(field).onFocusChanged { s -> fieldFocused.value = s.hasFocus; onFieldFocus(s.hasFocus) }.onPreviewKeyEvent(TvTextBoxKeyHandler(keys, onLeave, now, tile)),
                    textStyle = TextStyle(fontSize = fontSize, color = Palette.text, fontWeight = FontWeight.Medium), colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent, focusedIndicatorColor = Palette.accent, unfocusedIndicatorColor = Color(0xFF2A3140), focusedTextColor = Palette.text, unfocusedTextColor = Palette.text, cursorColor = Palette.accent),
                    placeholder = { Text(placeholder) }, visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None, keyboardOptions = KeyboardOptions(
                            keyboardType = keyboard, imeAction = imeAction
                        ), keyboardActions = KeyboardActions(onAny = { onImeAction?.invoke() })
                )
            }
            // Once editing starts, move focus into the field and raise the keyboard.
            LaunchedEffect(Unit) {
                // Besides focusing and showing the keyboard, this clears the leaving and field
                // flags on now.
                focusAndShow(now, keys, field)
            }
        }
    }
}
