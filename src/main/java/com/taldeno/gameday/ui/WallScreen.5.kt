package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.walls.WallTile

@Composable
private fun FeedTile(tile: WallTile, host: TileHost, tileWidth: Dp) =
    TileSurface(tile, host, Modifier.width(tileWidth).height(64.dp), 10.dp) {
        // Feed tiles always use the large text sizes.
        FeedFace(tile, true)
    }

// Draws one wall tile: optional accent bar, title (with favourite star for code tiles) and detail line.
@Composable
private fun FeedFace(tile: WallTile, large: Boolean) {
    // A tile without an accent falls back to the dim palette colour, so a code title still gets a
    // colour even with no accent bar.
    val accentColor = tile.accent?.let { Color(it) } ?: Palette.dim
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
        // The 4dp bar is added only when an accent is set, so text in tiles without one starts 4dp
        // further left.
        if (tile.accent != null) Box(Modifier.width(4.dp).fillMaxHeight().background(accentColor))
        Column(
            Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            if (tile.code) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The star is drawn only for code tiles; a favourite flag on a non-code tile
                    // has no visible effect here.
                    if (tile.favourite) Text("★", fontSize = if (large) 16.sp else 12.sp, color = Palette.accent, modifier = Modifier.padding(end = 4.dp))
                    // Code titles are cut at one line with no ellipsis, unlike plain titles and
                    // the detail line.
                    Text(tile.title, fontWeight = FontWeight.ExtraBold, color = accentColor,
                        fontSize = if (large) 24.sp else 18.sp, maxLines = 1)
                }
            } else {
                Text(tile.title, fontWeight = FontWeight.SemiBold, color = Palette.text,
                    fontSize = if (large) 16.sp else 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(tile.detail, color = Palette.dim, fontSize = 11.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
    }
}
