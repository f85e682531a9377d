package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.sports.tennis.CourtFace
import com.taldeno.gameday.walls.WallTile

// Draws one court tile: its title, badge, score lines and detail text, inside the tile surface.
@Composable
private fun CourtTile(tile: WallTile, host: TileHost, modifier: Modifier) {
    // host.hidden is passed through, so the face may change what it exposes.
    val court = CourtFace.of(tile.match, tile.status, host.hidden)
    TileSurface(tile, host, modifier.height(104.dp), 12.dp) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 11.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = tile.title,
                    color = Palette.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // Title weight uses fill = false, so a short title takes only its width and this
                // spacer takes the rest, keeping the badge at the right edge; a long title
                // ellipsizes before the badge.
                Spacer(Modifier.weight(1f))
                court.badge?.let {
                    // Badge is drawn only when the face supplies one; urgent switches it to the
                    // red style.
                    Badge(it, Modifier.padding(start = 8.dp), if (court.urgent) BadgeStyle.RedZone else BadgeStyle.Plain)
                }
            }
            Spacer(Modifier.height(6.dp))
            // Lines fill the space below the header in order; the weighted spacer after them
            // pushes the detail text to the bottom of the fixed 104dp tile.
            court.lines.forEach { line -> CourtLine(line) }
            Spacer(Modifier.weight(1f))
            Text(
                text = tile.detail,
                color = Palette.dim,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    }
}
