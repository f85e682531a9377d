package com.taldeno.gameday.ui

/**
* Item key for the indexed list: passes the index and its item to [key].
*/
internal class ItemKeyFunction(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Fails with IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
