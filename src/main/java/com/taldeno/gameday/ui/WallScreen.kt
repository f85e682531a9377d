package com.taldeno.gameday.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.taldeno.gameday.R
import com.taldeno.gameday.walls.WallKind

private const val GRID_COLUMNS = 3

private const val BACKGROUND_FADE_MS = 250

private val GAME_TOP: Dp = 22.dp

// Maps each wall kind to its background drawable.
fun backgroundOf(kind: WallKind): Int = when (kind) {
    // Because this `when` is an expression over an enum with no else branch, any new WallKind
    // fails to compile until it gets a drawable here.
    WallKind.MATCHDAY -> R.drawable.wall_football
    WallKind.SUNDAY -> R.drawable.wall_nfl
    WallKind.PIT -> R.drawable.wall_f1
    WallKind.COURT -> R.drawable.wall_tennis
    WallKind.GOLF -> R.drawable.wall_golf
}
