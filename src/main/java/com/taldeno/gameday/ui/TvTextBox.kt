package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

import com.taldeno.gameday.diag.YagiLog

import kotlinx.coroutines.delay

/**
 * Text box for TV: a tile that opens into an editable field when clicked and
 * closes again when the field is left with the D-pad, loses focus, or its
 * keyboard action key is pressed.
 */
@Composable
fun TvTextBox(
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    focusRequester: FocusRequester = remember { FocusRequester() },
    fontSize: TextUnit = 18.sp,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Search,
    onAction: (() -> Unit)? = null,
    trailingIcon: (@Composable (focused: Boolean) -> Unit)? = null,
    selected: Boolean = false,
    onFocusChange: (Boolean) -> Unit = {},
    /** Set to enable all [SearchBoxLog] lines, tagged with this name. */
    logName: String? = null,
    /** Describes the current position, for the lost-focus log lines. */
    where: () -> String = { "unknown" },
) {
    // Open for editing.
    val editing = remember { mutableStateOf(false) }
    var focused by editing
    var tileFocused by remember { mutableStateOf(false) }
    // A focus move queued after the field closes.
    val pendingRequest = remember { mutableStateOf<Array<FocusDirection>?>(null) }
    val focusManager = LocalFocusManager.current
    val opened = rememberUpdatedState(onFocusChange)
    val latestOnFocusChange by opened
    val latestWhere by rememberUpdatedState(where)
    // Guarded on focused so the D-pad exit, the blur check and the action key can overlap without
    // reporting the close twice.
    fun leaveFocus(message: String) {
        if (!focused) return
        focused = false
        latestOnFocusChange(false)
        if (logName != null) {
            YagiLog.i("YagiSearch", SearchBoxLog.closed(logName, message, value.length))
        }
    }
    // Leaving composition while open must still report a close, or the parent would keep thinking
    // the field has focus.
    DisposableEffect(Unit) { TvTextBoxDisposable(editing, opened) }
    TvEditableBox(
        value = value,
        onChange = onChange,
        focused = focused,
        tile = focusRequester,
        onOpen = {
            tileFocused = false
            focused = true
            latestOnFocusChange(true)
            if (logName != null) {
                YagiLog.i(
                    "YagiSearch",
                    SearchBoxLog.opened(logName, value.length, selected),
                )
            }
        },
        onLeave = { direction ->
            leaveFocus(SearchBoxLog.leaving(direction))
            pendingRequest.value = arrayOf(direction)
        },
        onBlur = { leaveFocus(SearchBoxLog.lostFocus(latestWhere())) },
        modifier = modifier,
        placeholder = placeholder,
        fontSize = fontSize,
        keyboardType = keyboardType,
        imeAction = imeAction,
        onAction = {
            leaveFocus("keyboard's action key")
            if (onAction != null) onAction() else pendingRequest.value = arrayOf(FocusDirection.Down)
        },
        trailingIcon = trailingIcon,
        selected = selected,
        onFocusChange = {
            tileFocused = it
            if (it && logName != null) {
                YagiLog.i("YagiSearch", SearchBoxLog.hasFocus(logName))
            }
        },
    )
    // Keyed on the array, which is new on each request, so two moves in the same direction in a
    // row still start the effect twice.
    LaunchedEffect(pendingRequest.value) {
        val direction = pendingRequest.value ?: return@LaunchedEffect
        // Wait a frame, then move on from the tile.
        withFrameNanos {}
        // Focus is put back on the tile first, so the move is measured from the tile's position
        // and not from the field that has just been removed.
        runCatching { focusRequester.requestFocus() }
        focusManager.moveFocus(direction[0])
        // Cleared afterwards so the state holds no stale direction; the null value reruns the
        // effect, which returns at once.
        pendingRequest.value = null
    }
    LaunchedEffect(focused) {
        // If the field hasn't taken focus half a second after opening, close again.
        if (!focused) return@LaunchedEffect
        // Gives the open field half a second to take focus before it is treated as failed.
        delay(500)
        // The field's focus callback sets tileFocused here, so true means focus reached the field.
        // Otherwise the box closes quietly instead of staying open with nothing focused.
        if (tileFocused) return@LaunchedEffect
        if (logName != null) {
            YagiLog.w("YagiSearch", SearchBoxLog.noFocus(logName, latestWhere()))
        }
        focused = false
        latestOnFocusChange(false)
    }
}

/**
 * Small focusable button that clears a text box.
 */
@Composable
fun TvClearButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(10.dp)
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(shape = shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Palette.card,
            contentColor = Palette.dim,
            focusedContainerColor = Palette.cardFocused,
            focusedContentColor = Palette.text,
        ),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(
                border = BorderStroke(2.dp, Palette.focusRing),
                shape = shape,
            ),
        ),
        scale = ClickableSurfaceDefaults.scale(
            focusedScale = 1.02f,
        ),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Outlined.Cancel,
                contentDescription = "Clear",
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            )
        }
    }
}

/**
 * A tile that opens into an editable text field when clicked.
 */
@Composable
fun TvEditableBox(
    value: String,
    onChange: (String) -> Unit,
    focused: Boolean,
    /** Focus requester of the outer tile. */
    tile: FocusRequester,
    /** Fires when the closed tile is clicked, so the parent can open it. */
    onOpen: () -> Unit,
    /** Fires when a D-pad key leaves the open field, with the direction to continue in. */
    onLeave: (FocusDirection) -> Unit,
    /** Fires when focus leaves the open field by any other path. */
    onBlur: () -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    fontSize: TextUnit = 18.sp,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Done,
    onAction: () -> Unit = {},
    readOnly: Boolean = false,
    trailingIcon: (@Composable (focused: Boolean) -> Unit)? = null,
    /** Active-filter highlight. */
    selected: Boolean = false,
    /** Fires when the inner text field gains or loses focus. */
    onFocusChange: (Boolean) -> Unit = {},
    /** Shows dots in place of the text (passwords). */
    obscure: Boolean = false,
) {
    val shape = RoundedCornerShape(10.dp)
    val fieldFocusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Tracks where focus sits between the tile and the field.
    val entered = remember { BoxFocus() }
    var tileFocused by remember { mutableStateOf(false) }
    // Bumped whenever focus should be checked and passed on to the field.
    val recheck = remember { mutableIntStateOf(0) }
    val blurred by rememberUpdatedState(onBlur)
    // Hands focus from the field back to the tile and hides the keyboard.
    fun release() {
        // Set before requesting tile focus, because the tile's focus callback reads it and must
        // not schedule a recheck that would send focus straight back into the field.
        entered.leaving = true
        keyboard?.hide()
        // requestFocus can throw when the requester isn't attached, so the failure is swallowed
        // instead of crashing the key handler.
        runCatching { tile.requestFocus() }
    }
    Surface(
        // Clicking the closed tile opens it.
        onClick = {
            if (!focused) onOpen()
        },
        // The outer tile owns the parent's focus requester.
        modifier = modifier.focusRequester(tile).onFocusChanged {
            tileFocused = it.isFocused
            entered.tile = it.isFocused
            // Only counts while open and not leaving, so focus returning to the tile after an exit
            // doesn't reopen the field.
            if (it.isFocused && focused && !entered.leaving) recheck.intValue++
        },
        shape = ClickableSurfaceDefaults.shape(shape = shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (focused) Palette.cardFocused else Palette.card,
            contentColor = Palette.text,
            focusedContainerColor = Palette.cardFocused,
            focusedContentColor = Palette.text,
        ),
        // While open, the tile keeps its ring even when it isn't focused.
        border = ClickableSurfaceDefaults.border(
            border = if (focused) Border(
                border = BorderStroke(2.dp, Palette.focusRing),
                shape = shape,
            ) else Border.None,
            focusedBorder = Border(
                border = BorderStroke(2.dp, Palette.focusRing),
                shape = shape,
            ),
        ),
        scale = ClickableSurfaceDefaults.scale(
            focusedScale = 1f,
        ),
    ) {
        if (focused) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    BasicTextField(
                        value = value,
                        onValueChange = onChange,
                        readOnly = readOnly,
                        singleLine = true,
                        visualTransformation = if (obscure) PasswordVisualTransformation() else VisualTransformation.None,
                        textStyle = TextStyle(color = Palette.text, fontSize = fontSize),
                        cursorBrush = SolidColor(Palette.focusRing),
                        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
                        keyboardActions = KeyboardActions(onAny = { onAction() }),
                        modifier = Modifier
                            .padding(horizontal = 18.dp, vertical = 14.dp)
                            .focusRequester(fieldFocusRequester)
                            .onFocusChanged {
                                // Losing focus while open, other than by the D-pad exit, asks for a
                                // check so a move to another control is seen as a blur.
                                if (entered.field && !it.isFocused && focused && !entered.leaving) recheck.intValue++
                                entered.field = it.isFocused
                                onFocusChange(it.isFocused)
                            }
                            .onPreviewKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                // Only up and down are taken; left, right and other keys fall
                                // through so the cursor still moves within the text.
                                when (event.key) {
                                    // Vertical moves leave the field and continue in that direction.
                                    Key.DirectionDown -> { release(); onLeave(FocusDirection.Down); true }
                                    Key.DirectionUp -> { release(); onLeave(FocusDirection.Up); true }
                                    else -> false
                                }
                            },
                    )
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = Palette.dim,
                            fontSize = fontSize,
                            modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
                        )
                    }
                }
                // The open field always passes false, so the icon draws as unfocused while typing,
                // even though the tile itself may be focused.
                if (trailingIcon != null) trailingIcon(false)
            }
            // Once the field is mounted, let the check below move focus into it.
            LaunchedEffect(Unit) {
                // The field is now mounted, so this clears the flag left by a previous exit before
                // the check runs.
                entered.leaving = false
                // Asks the check below to pass focus from the tile into the field one frame later,
                // after the field's focus requester is attached.
                recheck.intValue++
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    // Closed, a password shows the same dots as while typing.
                    text = if (obscure && value.isNotEmpty()) "\u2022".repeat(value.length) else value.ifEmpty { placeholder },
                    color = if (value.isEmpty() && !selected) Palette.dim else Palette.text,
                    fontSize = fontSize,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                if (trailingIcon != null) trailingIcon(tileFocused)
            }
        }
    }
    // A frame after a check is asked for: focus on the tile goes on into the
    // field; focus anywhere else counts as a blur.
    LaunchedEffect(recheck.intValue) {
        // Skips the initial key of 0, so nothing runs before a check is asked for, and skips once
        // the box has closed. Every path that wants focus handed on must bump the counter, because
        // the effect only reruns when its value changes.
        if (recheck.intValue == 0 || !focused) return@LaunchedEffect
        withFrameNanos {}
        // A field that already has focus needs nothing. While leaving is set, focus on the tile is
        // the D-pad exit itself and must not be pulled back into the field.
        if (!entered.field && !entered.leaving) {
            if (entered.tile) {
                // Wrapped the same way in case the field's requester has been detached during the
                // frame wait.
                runCatching { fieldFocusRequester.requestFocus() }
            } else {
                blurred()
            }
        }
    }
}
