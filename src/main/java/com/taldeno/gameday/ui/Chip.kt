/*
 * Draws a clickable TV pill with a label and an optional badge, coloured by selection and focus,
 * with a dot before live counts. Container and content colours come from the Surface's colour set.
 * The badge either inherits that content colour or keeps Palette.live.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

/**
 * live has no effect when badge is null, because the dot sits inside the badge branch, so a live
 * chip without a count shows just its label.
 */
@Composable
internal fun Chip(label: String, badge: String?, selected: Boolean, live: Boolean = false, onClick: () -> Unit) {
    // Focus overrides selection: a focused chip always uses the accent container with surfaceDeep
    // content, whatever selected says.
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Palette.accent.copy(alpha = 0.28f) else Palette.card,
            contentColor = if (selected) Palette.text else Palette.dim,
            focusedContainerColor = Palette.accent,
            focusedContentColor = Palette.bg,
        ),
    ) {
        // Label and badge sit in one row, padded 14dp sideways and 6dp vertically and centred on a
        // shared middle line.
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // A null badge draws only the label, with no spacer, dot or count.
            if (badge != null) {
                Spacer(Modifier.width(6.dp))
                // Live chips show a dot before the count. Unselected live chips tint
                // dot and count in the live color; otherwise both follow LocalContentColor.
                val badgeColor = if (live && !selected) Palette.live else Color.Unspecified
                // The dot shows for every live chip, selected or not; only its color depends on
                // selection.
                if (live) {
                    // MarkIcon gets a concrete tint, so Unspecified is swapped for
                    // LocalContentColor here. Text resolves Unspecified itself, which keeps the
                    // dot and the count the same color.
                    val pulseTint = if (badgeColor == Color.Unspecified) LocalContentColor.current else badgeColor
                    MarkIcon(Mark.DOT, size = 8.dp, tint = pulseTint)
                    Spacer(Modifier.width(4.dp))
                }
                // Palette.live is a concrete colour, so an unselected live chip keeps its
                // live-coloured dot and count even when focus turns the container to
                // Palette.accent. A selected one takes Palette.text, or Palette.bg when focused.
                Text(badge, color = badgeColor, fontSize = 12.sp)
            }
        }
    }
}
