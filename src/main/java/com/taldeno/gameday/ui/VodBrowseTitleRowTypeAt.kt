package com.taldeno.gameday.ui

// Maps a list index to the content type of the item at that index.
class VodBrowseTitleRowTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException when i is outside 0 until items.size.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
