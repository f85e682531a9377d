/*
 * Adapts a key function that needs the row into the index-only form a lazy grid calls.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.lineup.ListRow

private class GridItemKey(
    private val key: (Int, ListRow) -> Any,
    private val items: List<ListRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
