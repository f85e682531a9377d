package com.taldeno.gameday.ui

// Content type used when none is given: every item maps to null.
internal object FilterBarNoContentType : (Any?) -> Nothing? {

    /**
     * Returning null for every item puts them all in one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
