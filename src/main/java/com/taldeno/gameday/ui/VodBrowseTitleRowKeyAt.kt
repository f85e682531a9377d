/*
 * Turns a list index into the key of the item at that position.
 */
package com.taldeno.gameday.ui

class VodBrowseTitleRowKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int) = key(items[i])
}
