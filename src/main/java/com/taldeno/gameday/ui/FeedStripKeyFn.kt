/*
 * Wraps a two-argument key function so keys are looked up by index alone.
 */
package com.taldeno.gameday.ui

private class FeedStripKeyFn(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
