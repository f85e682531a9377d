/*
 * Fills a LazyRow's scope with one item per tile in the row. Each item is keyed through tileKey by
 * the tile's key, and all items get the same null content type.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusRequester
import com.taldeno.gameday.match.League

/** Tile strip of one league row; [ri] is the index of the row. */
internal class TileRowContent(
    private val row: SportsPicker.Row,
    private val picked: Set<League>,
    private val focus: SetupFocus,
    private val ri: Int,
    private val first: FocusRequester,
    private val onToggle: (SportsPicker.Tile) -> Unit
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        val tiles = row.tiles
        // One TileItem serves every slot of this row, and each slot passes its own index.
        val item = TileItem(tiles, picked, focus, row, ri, first, onToggle)
        scope.items(
            tiles.size,
            TileItemKey(tileKey, tiles),
            TileContentType(tiles)
        ) { index -> item(this, index) }
    }
}
