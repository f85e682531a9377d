package com.taldeno.gameday.ui

/** Default content type for `itemsIndexed`: none (the item is still read). */
class IndexedItemsNullType(
    private val items: List<*>,
) : Function1<Int, Any?> {
    /**
     * Reads the item first, so an index outside `items` still throws, then reports no content
     * type.
     */
    override fun invoke(it: Int) = items[it].let { null }
}
