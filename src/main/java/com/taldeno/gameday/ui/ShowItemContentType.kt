/*
 * Adapts an item-based content type function to a lookup by list index.
 */
package com.taldeno.gameday.ui

class ShowItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
