package com.taldeno.gameday.ui

// Content type: every item shares the null type.
private class FeedStripItemFn(private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * Reading items[i] keeps an out-of-range index throwing, although the result is ignored.
     */
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
