/*
 * Maps a list index to the caller's key for the item at that index.
 */
package com.taldeno.gameday.ui

/** Mirrors a caller-supplied `items(key = ...)`. */
class ItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(it: Int) = key(items[it])
}
