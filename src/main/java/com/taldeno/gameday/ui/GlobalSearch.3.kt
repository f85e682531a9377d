package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.taldeno.gameday.search.SearchKeyboard

// On-screen keyboard layout, the focus wiring for its keys, and the key button.
private val KEY = Color(0xFF1C1E22)
/**
 * Key height and gap are fixed. With weight(1f), a key's width depends on how many keys its row
 * has.
 */
private val KEY_H = 32.dp
private val KEY_GAP = 6.dp

@Composable
private fun Keyboard(
    keyRequesters: Map<String, FocusRequester>,
    modifier: Modifier,
    onFocused: (String) -> Unit,
    toGridFromRightEdge: () -> FocusRequester,
    onKey: (String) -> Unit,
    onDeleteHold: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(KEY_GAP),
        horizontalAlignment = Alignment.Start,
        modifier = modifier,
    ) {
        SearchKeyboard.ROWS.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(KEY_GAP), verticalAlignment = Alignment.Top) {
                row.forEach { k ->
                    val cell = if (SearchKeyboard.rightEdge(k)) toGridFromRightEdge else null
                    // The onClick lambda is remembered per key and onKey so a new closure isn't
                    // built on every recomposition, which would make each KeyButton recompose too.
                    KeyButton(k, Modifier.weight(1f).keyFocus(k, keyRequesters, onFocused, cell), onClick = remember(k, onKey) { { onKey(k) } })
                }
            }
        }
        // Space and delete share this bottom row at equal weight, so each takes half the keyboard
        // width.
        Row(horizontalArrangement = Arrangement.spacedBy(KEY_GAP), verticalAlignment = Alignment.Top) {
            KeyButton(
                "space",
                Modifier.weight(1f).keyFocus("space", keyRequesters, onFocused, null),
                labelSize = 15.sp,
                onClick = remember(onKey) { { onKey("space") } },
            )
            // Delete has no text label, so the semantics description stands in for screen readers.
            // A long press runs onDeleteHold instead of a single delete.
            KeyButton(
                null,
                Modifier.weight(1f).keyFocus("delete", keyRequesters, onFocused, toGridFromRightEdge)
                    .semantics { contentDescription = "Delete, hold to clear" },
                onLongClick = onDeleteHold,
                onClick = remember(onKey) { { onKey("delete") } },
            )
        }
    }
}

// Registers the key's focus requester, reports focus, and optionally overrides where focus goes to the right.
private fun Modifier.keyFocus(
    key: String,
    keyReq: Map<String, FocusRequester>,
    onFocused: (String) -> Unit,
    right: (() -> FocusRequester)?,
): Modifier =
    focusRequester(keyReq.getValue(key))
        .onFocusChanged { if (it.isFocused) onFocused(key) }
        .then(if (right != null) Modifier.focusProperties { this.right = right() } else Modifier)

@Composable
private fun KeyButton(
    label: String?,
    modifier: Modifier = Modifier,
    labelSize: TextUnit = 17.sp,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = modifier.height(KEY_H),
        onLongClick = onLongClick,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(containerColor = KEY, focusedContainerColor = Palette.text, contentColor = Palette.text, focusedContentColor = Palette.bg),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // A null label always draws the backspace glyph. Text color is fixed to Palette.text,
            // so it stays the same even on a focused key.
            Text(
                label ?: "⌫",
                color = Palette.text,
                fontSize = labelSize,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}
