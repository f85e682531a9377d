package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Draws the search field: a rounded bar holding a search mark, and either
// the entered query or a placeholder prompt.

private val KEY = Color(0xFF1C1E22)

/** The shared search field. */
@Composable
private fun QueryField(query: String, modifier: Modifier = Modifier) {
    // The clip comes before the background so the fill takes the rounded corners; the padding
    // after them insets the content inside the fill.
    Row(
        modifier
            .height(46.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(KEY)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SearchMark(18.dp, tint = Palette.dim)
        Spacer(Modifier.width(10.dp))
        // Cap the box to the space actually left, so a long query can never
        // press sideways and push the row open horizontally. The inner row
        // anchors to the *end*, so the caret follows the tail as it grows.
        Box(Modifier.weight(1f).clipToBounds(), contentAlignment = Alignment.CenterStart) {
            // unbounded = true lets the row measure wider than the box; with End alignment the
            // overflow falls off the start and the box clip hides it, so the newest characters and
            // the caret stay visible.
            Row(
                Modifier.wrapContentWidth(align = Alignment.End, unbounded = true),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An empty query shows the caret before the placeholder, marking where typing
                // begins; once text exists the caret moves after it.
                if (query.isEmpty()) {
                    Box(Modifier.width(2.dp).height(22.dp).background(Palette.accent))
                    Spacer(Modifier.width(6.dp))
                    // softWrap off and one line keep the placeholder from growing the 46dp bar
                    // taller when the space is narrow.
                    Text(
                        "Team, channel, movie or show",
                        color = Palette.dim,
                        fontSize = 16.sp,
                        softWrap = false,
                        maxLines = 1,
                    )
                } else {
                    Text(
                        query,
                        color = Palette.text,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        softWrap = false,
                        maxLines = 1,
                    )
                    // The gap of 3dp keeps the caret clear of the last glyph.
                    Spacer(Modifier.width(3.dp))
                    Box(Modifier.width(2.dp).height(22.dp).background(Palette.accent))
                }
            }
        }
    }
}
