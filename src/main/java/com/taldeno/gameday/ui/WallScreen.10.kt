package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.walls.Wall
import com.taldeno.gameday.walls.WallTile

@Composable
fun FeedStrip(
    wall: Wall,
    selectedIndex: Int,
    tile: WallTile?,
    modifier: Modifier,
    gameFor: (String) -> Game? = { null },
) {
    // The effect restarts on every change of selectedIndex, cancelling any scroll still running.
    // For index 5 it scrolls to item 2; for indexes 0 to 3 it scrolls to item 0.
    val listState = rememberLazyListState()
    // Keep the selected tile in view with up to three tiles before it.
    LaunchedEffect(selectedIndex) { listState.animateScrollToItem((selectedIndex - 3).coerceAtLeast(0)) }
    Column(modifier.fillMaxWidth().padding(bottom = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            "← → choose  ·  OK switch  ·  Back close",
            fontSize = 12.sp,
            color = Palette.text,
            modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(Palette.panel)
                .padding(horizontal = 10.dp, vertical = 4.dp),
        )
        Spacer(Modifier.height(8.dp))
        // Items are highlighted by position, so selectedIndex must index wall.all.
        LazyRow(
            state = listState,
            modifier = Modifier.fillMaxWidth().background(Palette.panel).padding(vertical = 10.dp),
            contentPadding = PaddingValues(horizontal = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val tiles = wall.all
            // Keying by tile key keeps each item tied to its tile when the wall's list changes, so
            // the scroll position follows tiles rather than indexes.
            itemsIndexed(tiles, key = { _, t -> t.key }) { index, item ->
                FeedFace(item, index == selectedIndex)
            }
        }
    }
}

/**
 * Picks the tile's caption: side names joined by " · " when the match has any sides, otherwise the
 * status, otherwise "Live". An empty side list counts as absent, so it falls through to the
 * status.
 */
internal fun courtLine(t: WallTile): String =
    t.match?.sides?.takeIf { it.isNotEmpty() }?.joinToString(" · ") { it.name }
        ?: t.status
        ?: "Live"
