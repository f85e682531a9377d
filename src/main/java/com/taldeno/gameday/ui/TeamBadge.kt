package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.taldeno.gameday.match.Team

/**
 * Round team crest for a card: fill = primary color, an alt-color ring, and
 * the letter abbreviation (up to four letters). Without a primary color it
 * falls back to a neutral fill; without a distinct alt color the ring is a
 * faded dim.
 */
@Composable
fun TeamBadge(
    team: Team?,
    size: Dp = 22.dp,
    modifier: Modifier = Modifier,
) {
    val fill = hex(team?.color) ?: Palette.cardFocused
    // An alt equal to the fill would draw an invisible ring, so it falls back to half-alpha dim.
    val alt = hex(team?.altColor)?.takeIf { it != fill } ?: Palette.dim.copy(alpha = 0.5f)
    // A fill with luminance above 0.45 is light enough that onAccent text reads better than white.
    val text = if (fill.luminance() > 0.45f) Palette.onAccent else Color.White
    val letters = team?.abbr?.take(4).orEmpty()
    Box(
        modifier =
            modifier
                .size(size)
                .clip(CircleShape)
                .background(fill)
                .border(size * 0.09f, alt, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = letters,
            color = text,
            fontSize = ((if (letters.length > 3) 0.26f else 0.32f) * size.value).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/** The team's primary color, or a dim fallback. */
fun teamFill(team: Team?): Color = hex(team?.color) ?: Palette.dim

/** Parse "#RRGGBB" (the '#' is optional) to Color, or null if absent/invalid. */
private fun hex(s: String?): Color? {
    // Anything but exactly six hex digits after trimming, such as "#FFF" or an alpha form, yields
    // null.
    val t = s?.trim()?.removePrefix("#")?.takeIf { it.length == 6 } ?: return null
    val v = t.toLongOrNull(16) ?: return null
    // Forcing the alpha byte to FF makes parsed colors fully opaque; "1A2B3C" becomes 0xFF1A2B3C.
    return Color(v or 0xFF_000000L)
}
