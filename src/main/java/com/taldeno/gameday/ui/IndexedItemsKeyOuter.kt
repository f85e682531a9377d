/*
 * Maps a list index to the caller's key by passing both the index and the item at that index.
 */
package com.taldeno.gameday.ui

/** Mirrors a caller-supplied `itemsIndexed(key = ...)`. */
class IndexedItemsKeyOuter(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key(index, items[index])
}
