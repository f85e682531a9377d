package com.taldeno.gameday.ui

// Default content type for lazy list items: no item gets one.
object SportsScreenNullKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
