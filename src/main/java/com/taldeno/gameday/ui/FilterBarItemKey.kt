/*
 * Maps an index to the item's own key, so equal items give equal keys.
 */
package com.taldeno.gameday.ui

internal class FilterBarItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {

    /**
     * Index must be within items; the key is computed from the item, not its position.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
