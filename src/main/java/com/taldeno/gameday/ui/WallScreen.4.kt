package com.taldeno.gameday.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.taldeno.gameday.walls.WallRow
import com.taldeno.gameday.walls.WallTile

@Composable
private fun TileRow(row: WallRow, host: TileHost) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A row without a title drops the accent bar and label entirely, so its tiles start flush
        // at the left edge.
        if (row.title != null) {
            Box(
                Modifier
                    .width(4.dp)
                    .height(36.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(row.accent?.let { Color(it) } ?: Palette.dim)
            )
            Spacer(Modifier.width(10.dp))
            // The fixed 150dp width keeps every row's tiles starting at the same x position
            // regardless of title length.
            Text(
                row.title,
                modifier = Modifier.width(150.dp),
                color = Palette.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Tiles scroll inside their own row, so a long row never pushes the title column off
        // screen.
        Row(
            Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            for (tile in row.tiles) {
                // Keying by tile.key keeps each tile's focus and surface state attached to the
                // same tile when the row's list is reordered or refreshed.
                key(tile.key) {
                    // Code tiles are narrower than the others.
                    FeedTile(tile, host, if (tile.code) 128.dp else 210.dp)
                }
            }
        }
    }
}

@Composable
private fun FeedTile(tile: WallTile, host: TileHost, width: Dp) {
    TileSurface(tile, host, Modifier.width(width), 12.dp) {
        Column {
            // Preview area — fixed aspect, feed id pinned bottom-right.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .background(Color.Black)
            ) {
                Text(
                    tile.channel.tag,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(5.dp),
                    color = Color(0xFF5B6678),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // Footer — status dot + short caption on a plain black bar.
            val capColor = if (tile.live) Color(0xFFFF9F0A) else Color(0xFFD8DAE2)
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color.Black)
                    .padding(horizontal = 6.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot takes the live color first; a favourite that is not live reuses the
                // caption color, and any other tile shows its own accent.
                Box(Modifier.size(7.dp).clip(CircleShape).background(
                    if (tile.live) CatColors.live else if (tile.isFav) capColor else tile.accent
                ))
                Spacer(Modifier.width(5.dp))
                Text(
                    tile.badge,
                    color = capColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

// --- Click/focus plumbing (shared by both tile sizes) -------------------

@Composable
private fun TileSurface(
    tile: WallTile,
    host: TileHost,
    modifier: Modifier,
    cornerRadius: Dp,
    content: @Composable () -> Unit,
) {
    // One shape instance serves both the surface clip and the focus border, so the ring follows
    // the same corners as the card.
    val shape = RoundedCornerShape(cornerRadius)
    // Long-press is wired only when the tile has a pin; a null pin leaves onLongClick null, so the
    // surface offers no long-click action.
    val longClick = tile.pin?.let { { host.onPin(tile) } }

    Surface(
        onClick = { host.onPlay(tile) },
        onLongClick = longClick,
        shape = ClickableSurfaceDefaults.shape(shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Palette.card.copy(alpha = 0.82f),
            contentColor = Palette.text,
            focusedContainerColor = Palette.cardFocused.copy(alpha = 0.94f),
            focusedContentColor = Palette.text,
        ),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(
                border = BorderStroke(3.dp, Palette.focusRing),
                shape = shape,
            ),
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.04f),
        modifier = modifier
            .then(if (host.start?.let { it == tile.channel.id } == true) Modifier.focusRequester(host.target) else Modifier)
            .onFocusChanged {
                // Focus changes report only the tile key; host.onFocused is never called when
                // focus leaves a tile.
                if (it.isFocused) host.onFocused(tile.key)
            },
    ) { content() }
}

// --- Helpers ------------------------------------------------------------

@Composable
private fun LoadingStage(loading: Loading, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // The track and its spacer appear only when a detail is present; otherwise the text stands
        // alone.
        if (loading.detail != null) {
            Box(Modifier.width(180.dp).height(3.dp).background(Palette.dim)) {
                // The fill fraction is fixed at zero, so only the dim track shows and the bright
                // bar never grows.
                Box(
                    Modifier
                        .fillMaxWidth(fraction = 0f)
                        .background(Palette.accentBright)
                )
            }
            Spacer(Modifier.height(16.dp))
        }
        Text(loading.text, color = Palette.text, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
    }
}

/**
 * Several cities have both a long and a short key mapping to the same coordinates, so either
 * spelling resolves identically.
 */
private fun latLonFor(code: String): Pair<Double, Double> {
    // Unknown codes fall back to 39N -98W.
    val table = mapOf(
        "newyork" to (40.7128 to -74.0060), "nyc" to (40.7128 to -74.0060),
        "los_angeles" to (34.0522 to -118.2437), "la" to (34.0522 to -118.2437),
        "chicago" to (41.8781 to -87.6298), "miami" to (25.7617 to -80.1918),
        "seattle" to (47.6062 to -122.3321), "sanfrancisco" to (37.7749 to -122.4194),
        "denver" to (39.7392 to -104.9903), "fargo" to (46.8772 to -96.7898),
        "saltlakecity" to (40.7608 to -111.8910), "slc" to (40.7608 to -111.8910),
        "pbrockhill" to (40.18 to -75.37),
    )
    // Lookup is case-insensitive, so "NYC" and "nyc" both match; the table keys must stay
    // lowercase for this to hold.
    return table[code.lowercase()] ?: (39.0 to -98.0)
}
