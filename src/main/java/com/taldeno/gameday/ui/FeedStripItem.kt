package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.walls.GameFace
import com.taldeno.gameday.walls.TileFace
import com.taldeno.gameday.walls.Wall
import com.taldeno.gameday.walls.WallTile

@Composable
internal fun FeedStripItem(
    scope: LazyItemScope,
    i: Int,
    items: List<WallTile>,
    selected: Int,
    wall: Wall,
    playing: WallTile?,
    fresh: (gameId: String) -> Game?,
) {
    // i must index items, and i - 1 must index wall.all for the section check.
    val tile = items[i]
    val focus = i == selected
    val shape = RoundedCornerShape(8.dp)
    // The section check reads wall.all rather than items, so both lists must line up index for
    // index.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Section title only where a new section starts; blank inside a run of the same one.
        val prior = if (i == 0) null else wall.all[i - 1]
        Text(
            if (prior == null || prior.section != tile.section) tile.section else "",
            color = Palette.accent,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        // Code tiles are 104dp wide and other tiles 150dp; focus only scales the tile, so
        // neighbours keep their layout.
        Box(
            Modifier.width((if (tile.code) 104 else 150).dp).height(48.dp)
                .scale(if (focus) 1.06f else 1f)
                .clip(shape)
                .background(if (focus) Palette.cardFocused else Palette.card)
                .border(
                    width = if (focus) 3.dp else 0.dp,
                    color = if (focus) Palette.focusRing else Color.Transparent,
                    shape = shape
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // The line a tile shows depends on its face.
            val face = when (tile.face) {
                // A court tile's line is built from its court state.
                TileFace.COURT -> tile.copy(detail = courtLine(tile))
                // If fresh returns null for this id, the tile's own game snapshot is used.
                TileFace.GAME -> {
                    // Prefer a fresher snapshot of the game; without a view the tile stays as is.
                    val view = tile.view?.copy(game = fresh(tile.view.game.id) ?: tile.view.game)
                    if (view == null) tile else {
                        // Whether scores are hidden is decided for this view, so the snapshot
                        // chosen above feeds that decision.
                        val hide = LocalHideScore.current(view)
                        // Falls back to the local start time when there is no strip line.
                        val split = GameFace.stripLine(view.game, hide)
                            .ifEmpty { localStart(view.game.start) }
                        // Only the line changes; the copy keeps every other field of the tile.
                        tile.copy(detail = split)
                    }
                }
                TileFace.FEED -> tile
            }
            // Strip tiles always render closed.
            FeedFace(face, false)
            // Dot marking the tile that is currently playing.
            if (tile == playing) {
                // The check uses the tile as given, not the copy with a rebuilt line, so line
                // rewrites never hide the dot.
                Box(
                    Modifier.align(Alignment.TopEnd).padding(5.dp).size(7.dp)
                        .clip(CircleShape).background(Palette.live)
                )
            }
        }
    }
}
