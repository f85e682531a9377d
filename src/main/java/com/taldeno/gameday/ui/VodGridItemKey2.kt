package com.taldeno.gameday.ui

/** Adapter implementing LazyGridScope.items(key=) working precisely like a Function1<Int, Any?> producer. */
class VodGridItemKey2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The key comes from the item, not the index; an out-of-range index throws before key is
     * called.
     */
    override fun invoke(index: Int): Any? =
        key(items[index])
}
