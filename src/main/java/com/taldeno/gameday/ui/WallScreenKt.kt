package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.walls.TileFace
import com.taldeno.gameday.walls.WallRow
import com.taldeno.gameday.walls.WallSection
import com.taldeno.gameday.walls.WallTile
import kotlin.collections.chunked

/** Draws one wall section: its title, its tiles as a three-column grid or as rows, and its notes. */
@Composable
private fun WallSectionView(section: WallSection, host: TileHost) {
    Column {
        Text(
            text = section.title,
            fontSize = 12.sp,
            color = Palette.dim,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        if (section.grid) {
            Column(
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // chunked(3) yields rows of at most three tiles; seven tiles give rows of 3, 3 and
                // 1, and an empty tiles list draws no rows.
                section.tiles.chunked(3).forEach { chunk ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        chunk.forEach { tile ->
                            key(tile.key) {
                                // Every tile gets weight 1 so the three columns share the row
                                // width equally.
                                if (tile.face == TileFace.GAME) GameTile(tile, host, Modifier.weight(1f))
                                else CourtTile(tile, host, Modifier.weight(1f))
                            }
                        }
                        // Fill the short last row with empty slots so tiles keep equal widths.
                        repeat(3 - chunk.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        } else {
            // In non-grid mode only rows is drawn and tiles is ignored; grid mode ignores rows.
            section.rows.forEach { TileRow(it, host) }
        }
        // Notes are drawn in both modes and cut to one line with an ellipsis.
        section.notes.forEach { note ->
            Text(
                text = note,
                modifier = Modifier.padding(start = 4.dp, top = 2.dp),
                fontSize = 12.sp,
                color = Palette.dim,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
