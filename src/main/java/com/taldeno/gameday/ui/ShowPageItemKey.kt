/*
 * Looks up the item at the given index in items and returns what the key function gives for that
 * item.
 */
package com.taldeno.gameday.ui

/**
 * Maps an item index to the key of that item; the index must be inside items.
 */
class ShowPageItemKey<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>,
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
