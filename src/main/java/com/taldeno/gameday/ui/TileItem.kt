/*
 * Draws one tile of a league row by index. Its selected state comes from SportsPicker and the
 * picked set, and its modifier comes from setupTile with the row's toBar value.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.taldeno.gameday.match.League

internal class TileItem(
    private val items: List<SportsPicker.Tile>,
    private val picked: Set<League>,
    private val focus: SetupFocus,
    private val row: SportsPicker.Row,
    private val ri: Int,
    private val first: FocusRequester,
    private val onToggle: (SportsPicker.Tile) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val tile = items[index]
        val selected = SportsPicker.selected(picked, tile)
        // Only the first tile of the first row receives the initial focus.
        val modifier = Modifier.setupTile(focus, row.toBar)
            .then(if (ri == 0 && index == 0) Modifier.focusRequester(first) else Modifier)
        // Remembered so the click object stays the same while onToggle and tile are unchanged, for
        // example when only the selection changes.
        val onClick = remember(onToggle, tile) { TileToggle(onToggle, tile) }
        SportTile(tile, selected, modifier, onClick)
    }
}
