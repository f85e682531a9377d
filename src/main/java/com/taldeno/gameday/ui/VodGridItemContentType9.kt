package com.taldeno.gameday.ui

/** Adapter implementing LazyGridScope.items(contentType=) working precisely like a Function1<Int, Any?> producer. */
class VodGridItemContentType9(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items; otherwise this throws rather than giving a content type.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
