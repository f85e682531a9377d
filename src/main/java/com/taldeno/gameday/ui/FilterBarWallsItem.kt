/*
 * Renders the "Walls" chip with a star icon. It never shows as selected, and clicking it calls
 * onWalls.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

internal class FilterBarWallsItem(
    private val walls: WallsChip,
    private val wallsFocus: FocusRequester?,
    private val onWalls: kotlin.jvm.functions.Function0<kotlin.Unit>
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope) -> kotlin.Unit {
  @Composable
  public override fun invoke(
    LazyItemScope: LazyItemScope,
  ) {
    // When walls.live is above zero, the chip shows that number as its count and adds a dot, so
    // live 3 gives count "3" with a dot. At zero, both the count and the dot are left out. A
    // focusRequester modifier is attached only when wallsFocus is non-null.
    Chip(
        label = "Walls",
        count = if (walls.live > 0) walls.live.toString() else null,
        selected = false,
        dot = walls.live > 0,
        icon = { Icon(Icons.Default.Star, contentDescription = null) },
        modifier = if (wallsFocus != null) Modifier.focusRequester(wallsFocus) else Modifier,
        onClick = onWalls)
  }
}
