/*
 * Adapts a per-item content-type function into an index-based one by looking up items[index]
 * first; an index outside the list throws.
 */
package com.taldeno.gameday.ui

/**
 * Maps an item index to the content type of that item, which lets items of the same type reuse
 * each other's layouts.
 */
class ShowPageItemContentType<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
