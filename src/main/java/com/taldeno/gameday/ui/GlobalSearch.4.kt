package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.taldeno.gameday.search.ResultRow
import com.taldeno.gameday.search.SearchResults
import com.taldeno.gameday.search.SearchScopes

/** A scope tab. A label may carry a "pill"; the tab is dimmed when `dim` is set and it
 *  is not focused. Selected = card fill; focused = inverted fill. */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
private fun ScopeTab(
    label: String,
    pill: String?,
    selected: Boolean,
    dim: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Tracked locally because the Surface's own focus colours reach only its content colour; the
    // dimming alpha and the pill background below need to know focus too.
    var focused by remember { mutableStateOf(false) }
    Surface(
        onClick = onClick,
        modifier = modifier.onFocusChanged { focused = it.isFocused },
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Palette.cardFocused else Color.Transparent,
            contentColor = if (selected) Palette.text else Palette.dim,
            focusedContainerColor = Palette.text,
            focusedContentColor = Palette.bg,
        ),
        // 1.06 so a focused tab visibly grows.
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
    ) {
        // With a pill the end padding drops from 14dp to 8dp, since the pill's own 7dp padding
        // already spaces it from the edge.
        Row(
            modifier = Modifier
                .padding(start = 14.dp, end = if (pill != null) 8.dp else 14.dp, top = 6.dp, bottom = 6.dp)
                .alpha(if (dim && !focused) 0.45f else 1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                fontSize = 15.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
            )
            // A null pill leaves just the label, with symmetric 14dp padding.
            if (pill != null) {
                Spacer(Modifier.width(7.dp))
                // When focused the fill is inverted, so the pill switches to a faint tint of the
                // background colour to stay visible against it.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (focused) Palette.bg.copy(alpha = 0.10f) else Palette.paper10)
                        .padding(horizontal = 7.dp, vertical = 1.dp),
                ) {
                    // Tabular figures keep digits the same width, so the pill doesn't jitter in
                    // size as its number changes.
                    Text(
                        text = pill,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        style = TextStyle(fontFeatureSettings = "tnum"),
                    )
                }
            }
        }
    }
}

/** Section label for a result row, followed by its known count unless the row is a note. */
@Composable
private fun RowTitle(row: ResultRow, results: SearchResults) {
    // The safe cast leaves count null for any non-Known count, so only a known number is ever
    // printed beside the label.
    val count = SearchScopes.count(results, row.kind) as? SearchScopes.Count.Known
    Row(
        modifier = Modifier.padding(start = 4.dp, bottom = 2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(row.kind.label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Palette.text)
        // Note rows show the label alone even when the count is known.
        if (count != null && row !is ResultRow.Note) {
            Spacer(Modifier.width(6.dp))
            Text("${count.n}", fontSize = 16.sp, color = Palette.dim)
        }
    }
}
