package com.taldeno.gameday.ui

/** Adapter implementing LazyGridScope.items(key=) working precisely like a Function1<Int, Any?> producer. */
class VodGridItemKey7(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items; the key function then sees the item itself.
     */
    override fun invoke(index: Int): Any? =
        key(items[index])
}
