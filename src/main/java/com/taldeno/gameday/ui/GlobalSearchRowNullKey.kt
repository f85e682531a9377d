/*
 * Ignores its argument and returns null for every input.
 */
package com.taldeno.gameday.ui

object GlobalSearchRowNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
