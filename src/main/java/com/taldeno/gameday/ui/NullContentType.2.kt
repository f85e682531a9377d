package com.taldeno.gameday.ui

// Content type for lazy list items: every item gets null, i.e. all share one type.
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every item shares one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
