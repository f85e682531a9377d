package com.taldeno.gameday.ui

/** Stable key for a [SportsPicker.Tile] inside a row. */
internal val tileKey: (Int, SportsPicker.Tile) -> Any = { _, tile -> tile.key }

/**
 * Adapts a row key function to the index-only key lambda of a lazy list, so each row keeps its
 * identity when rows move.
 */
internal class LeagueRowItemKey(private val key: (Int, SportsPicker.Row) -> Any, private val items: List<SportsPicker.Row>) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
