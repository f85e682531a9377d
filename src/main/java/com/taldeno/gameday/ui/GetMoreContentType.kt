/*
 * Supplies the get-more row's content type for each index, and every index inside the list gives
 * null.
 */
package com.taldeno.gameday.ui

import kotlin.jvm.internal.Lambda

// Content type lookup for the "get more" row; every item has the default type.
class GetMoreContentType(
    internal val items: List<*>
) : Lambda<Any?>(1), (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        // The list is indexed only for its bounds check; every item gets the default content type.
        items[i]
        return null
    }
}
