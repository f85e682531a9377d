/*
 * Supplies the coming-up row's content type for each index, which is null for every item, once the
 * index is known to exist.
 */
package com.taldeno.gameday.ui

import kotlin.jvm.internal.Lambda

// Content type lookup for the "coming up" row; every item has the default type.
class ComingUpContentType(
    internal val items: List<*>
) : Lambda<Any?>(1), (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        // The lookup still indexes the list, so an out-of-range index throws, but null is returned
        // for every item.
        items[i]
        return null
    }
}
