package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Text

/**
 * Accent at 55% opacity, used only for the primary button border.
 */
private val VOLT55 = Palette.accent.copy(alpha = 0.55f)
private val RedOnPaper = Color(0xFFC2372B)

// ────────────────────────────────────────────────────────────
// 共通コンポーネント
// ────────────────────────────────────────────────────────────
@Composable
private fun PanelButton(
    onClick: () -> Unit,
    modifier: Modifier,
    primary: Boolean = false,
    content: @Composable (focused: Boolean) -> Unit
) {
    // The same shape is shared by the surface and its primary border so the outline follows the
    // rounded corners.
    val shape = RoundedCornerShape(8.dp)
    PanelSurface(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        color = Palette.card,
        focusedScale = 1.03f,
        border = if (primary) Border(BorderStroke(1.dp, VOLT55), shape = shape) else null
    ) { f ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content(f) }
    }
}

@Composable
private fun Tag(text: String, size: TextUnit, strong: Boolean = false) {
    // When strong, text and border take the background colour so the tag reads on an accent fill;
    // otherwise accent on the panel.
    val fg = if (strong) Palette.bg else Palette.accent
    Text(
        text,
        modifier = Modifier
            .border(1.dp, fg, RoundedCornerShape(50))
            .padding(horizontal = (size.value * 0.55f).dp, vertical = 0.5.dp),
        color = fg,
        fontSize = size, fontWeight = FontWeight.Bold, letterSpacing = 0.04.em,
        maxLines = 1
    )
}

@Composable
private fun HeatChip(heat: String, rising: Boolean, strong: Boolean) {
    // A strong chip sits on an accent-coloured surface, so it uses dark ink (bg) or an
    // opaque-looking red; rising takes priority over strong in choosing the hue.
    val (bg, fg) = when {
        rising && strong -> RedOnPaper.copy(alpha = 0.12f) to RedOnPaper
        rising -> Palette.error16 to Palette.error
        strong -> Palette.bg.copy(alpha = 0.10f) to Palette.bg
        else -> Palette.paper10 to Palette.text
    }
    Text(
        heat,
        modifier = Modifier
            .padding(start = 4.dp)
            .clip(RoundedCornerShape(50))
            .background(bg)
            .padding(horizontal = 4.5.dp, vertical = 0.5.dp),
        color = fg,
        fontSize = 8.5.sp, fontWeight = FontWeight.Bold,
        lineHeight = 11.sp, maxLines = 1
    )
}
