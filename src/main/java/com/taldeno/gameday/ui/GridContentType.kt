/*
 * Maps a grid index to a null content type, reading items[index] first, so an out-of-range index
 * throws instead of returning.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.lineup.ListRow

private class GridContentType(
    private val items: List<ListRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
