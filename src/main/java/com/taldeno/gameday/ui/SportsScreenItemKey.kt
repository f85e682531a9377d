/*
 * Maps a list index to the key the given function assigns that row.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.GameRow

class SportsScreenItemKey(
    private val key: (GameRow) -> Any,
    private val items: List<GameRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
