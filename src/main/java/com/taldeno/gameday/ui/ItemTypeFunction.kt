package com.taldeno.gameday.ui

/**
* Content type for the indexed list; always null.
*/
internal class ItemTypeFunction(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws IndexOutOfBoundsException for an index past the list.
        items[index]
        return null
    }
}
