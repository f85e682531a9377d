package com.taldeno.gameday.ui

/** Adapter implementing LazyGridScope.items(contentType=) working precisely like a Function1<Int, Any?> producer. */
class VodGridItemContentType14(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be valid for items; an out-of-range index throws rather than yielding a null
     * content type.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
