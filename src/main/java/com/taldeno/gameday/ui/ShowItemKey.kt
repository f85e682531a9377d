/*
 * Adapts an item-based key function to a lookup by list index.
 */
package com.taldeno.gameday.ui

class ShowItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
