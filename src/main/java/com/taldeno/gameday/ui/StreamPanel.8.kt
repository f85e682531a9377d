package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface

/** Clickable panel surface that tracks its own focus and hands it to [content]. */
@Composable
private fun PanelSurface(
    onClick: () -> Unit,
    modifier: Modifier,
    shape: RoundedCornerShape,
    containerColor: Color,
    focusedScale: Float,
    border: Border? = null,
    content: @Composable BoxScope.(focused: Boolean) -> Unit,
) {
    // Local mirror of the surface's focus, fed by onFocusChanged below; content reads it to
    // restyle itself, since the Surface does not pass its focus state into the lambda.
    var focused by remember { mutableStateOf(false) }
    // The border passed in is kept only while unfocused; null means no border at all.
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = containerColor,
            contentColor = Palette.text,
            focusedContainerColor = Palette.text,
            focusedContentColor = Palette.bg,
            pressedContainerColor = Palette.text,
            pressedContentColor = Palette.bg,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = focusedScale),
        border = ClickableSurfaceDefaults.border(
            border = border ?: Border.None,
            // Focus does not add a border; it is signalled by the colours.
            focusedBorder = Border.None,
        ),
        modifier = modifier
            .onFocusChanged { focused = it.isFocused },
    ) {
        // Focused and pressed states swap text and background colours, so content drawing its own
        // colours should use this flag to invert them too.
        content(focused)
    }
}
