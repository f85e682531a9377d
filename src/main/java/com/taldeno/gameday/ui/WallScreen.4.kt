/*
 * Draws a wall feed tile and a loading placeholder for a TV Compose screen. FeedTile passes a
 * tile, its host and a fixed width to TileSurface. It fills that surface with a 16:9 black preview
 * box above a one-line footer, and the tile's live and favourite flags pick the footer's colours.
 * LoadingStage shows the loading text, with a thin track above it only when loading carries a
 * detail.
 */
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
private fun FeedTile(tile: WallTile, host: TileHost, width: Dp) {
    // The caller fixes the width, and the preview's aspect ratio ties its height to it: 160 dp
    // wide gives a 90 dp preview, plus the footer.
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
                // Dot colour is chosen in order, and live beats favourite, so a live favourite
                // gets CatColors.live. A non-live favourite gets capColor, which in that branch is
                // always the pale grey because tile.live is false. Every other tile uses
                // tile.accent.
                Box(Modifier.size(7.dp).clip(CircleShape).background(
                    if (tile.live) CatColors.live else if (tile.isFav) capColor else tile.accent
                ))
                Spacer(Modifier.width(5.dp))
                // weight(1f) gives the caption the row's remaining width after the dot and spacer,
                // so a long badge ellipsizes on one line instead of widening the row past the
                // tile.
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

// --- Helpers ------------------------------------------------------------

@Composable
private fun LoadingStage(loading: Loading, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // With no detail the column holds only the text, with no track or gap above it.
        if (loading.detail != null) {
            Box(Modifier.width(180.dp).height(3.dp).background(Palette.dim)) {
                Box(
                    Modifier
                        .fillMaxWidth(fraction = 0f)
                        .background(Palette.accentBright)
                )
            }
            Spacer(Modifier.height(16.dp))
        }
        // The text is shown whether or not the track is.
        Text(loading.text, color = Palette.text, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
    }
}
