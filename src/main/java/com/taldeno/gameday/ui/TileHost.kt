package com.taldeno.gameday.ui

import androidx.compose.ui.focus.FocusRequester

import com.taldeno.gameday.walls.WallTile

import java.time.Instant

/** What the guide hands each tile, bundled into one instance. */
internal class TileHost(
    val start: Long?,
    val target: FocusRequester,
    val hidden: Boolean,
    val now: Instant,
    val onPlay: (WallTile) -> Unit,
    val onPin: (WallTile) -> Unit,
    val onFocused: (String) -> Unit,
)
