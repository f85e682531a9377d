package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.sports.tennis.CourtFace

// Draws one court line as a row: a serving dot, the player name with its country,
// and the per-set game scores.

@Composable
private fun CourtLine(line: CourtFace.Line) {
    Row(
        modifier = Modifier.height(19.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // serve dot — a fixed gutter so both lines stay aligned
        Box(Modifier.width(11.dp), contentAlignment = Alignment.CenterStart) {
            // The empty gutter stays in place when not serving, so the names still start at the
            // same x.
            if (line.serving) {
                Box(Modifier.size(6.dp).clip(CircleShape).background(Palette.live))
            }
        }
        val name = buildAnnotatedString {
            append(line.name)
            // An empty country adds nothing, so no trailing gap follows the name.
            if (line.country.isNotEmpty()) {
                withStyle(SpanStyle(color = Palette.dim, fontSize = 10.sp, letterSpacing = 0.4.sp)) {
                    append("  " + line.country)
                }
            }
        }
        // weight(1f) gives the name all space left after the gutter and scores. A long name is cut
        // with an ellipsis rather than pushing the scores out of line.
        Text(
            name, Modifier.weight(1f), color = Palette.text, fontSize = 13.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            line.sets.forEach { s ->
                val c = if (s.won || s.current) Palette.text else Palette.paper45
                // Every set cell has the same 12dp width and uses tabular figures ("tnum"). This
                // keeps each set column lined up between the two lines, even when the digits
                // differ.
                val cell = Modifier.width(12.dp)
                // Sets won and the set in play are drawn at full strength, and lost finished sets
                // are dimmed.
                Text(
                    s.games.toString(),
                    if (s.current) cell.drawBehind {
                        // The underline sits 0.5dp above the cell's bottom edge and is 1.5dp
                        // thick, so it marks the current set just under its digit.
                        val y = size.height - 0.5.dp.toPx()
                        drawLine(Palette.paper45, Offset(0f, y), Offset(size.width, y),
                            strokeWidth = 1.5.dp.toPx())
                    } else cell,
                    color = c, fontSize = 13.sp, textAlign = TextAlign.Center,
                    style = TextStyle(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"),
                )
            }
        }
    }
}
