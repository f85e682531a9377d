/*
 * Looks up items[index] and passes the index and the tile to key.
 */
package com.taldeno.gameday.ui

internal class TileItemKey(private val key: (Int, SportsPicker.Tile) -> Any, private val items: List<SportsPicker.Tile>) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
