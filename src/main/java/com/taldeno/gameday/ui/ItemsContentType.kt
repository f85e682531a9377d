/*
 * Maps a list index to the content type that the caller's contentType function returns for that
 * item.
 */
package com.taldeno.gameday.ui

/** Mirrors a caller-supplied `items(contentType = ...)`. */
class ItemsContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(it: Int) = contentType(items[it])
}
