/*
 * Turns an index into the get-more row's item key by passing the index and its item to key.
 */
package com.taldeno.gameday.ui

import kotlin.jvm.internal.Lambda

// Item key lookup for the "get more" row.
class GetMoreKey(
    internal val key: (Int, Any?) -> Any,
    internal val items: List<*>
) : Lambda<Any?>(1), (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        // The key is computed from the index and the item at that position, so i must be within
        // range of items.
        return key.invoke(i, items[i])
    }
}
