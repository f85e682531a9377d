/*
 * Turns an index into the coming-up row's item key by passing the index and its item to key.
 */
package com.taldeno.gameday.ui

import kotlin.jvm.internal.Lambda

// Item key lookup for the "coming up" row.
class ComingUpKey(
    internal val key: (Int, Any?) -> Any,
    internal val items: List<*>
) : Lambda<Any?>(1), (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        // The key comes from the item at position i, so i must be within range of items.
        return key.invoke(i, items[i])
    }
}
