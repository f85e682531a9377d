/*
 * Maps an index to a content type by looking up the item and asking contentType for it.
 */
package com.taldeno.gameday.ui

internal class FilterBarItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {

    /**
     * Index must be within items; a null result is a valid content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
