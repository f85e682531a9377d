package com.taldeno.gameday.ui

/** Default content type for `items`: none. */
object ItemsDefaultKey : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
