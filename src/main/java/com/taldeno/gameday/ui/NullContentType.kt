package com.taldeno.gameday.ui

// Default content type of a lazy item: none.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every lazy item the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
