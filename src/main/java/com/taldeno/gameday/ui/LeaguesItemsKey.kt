/*
 * Maps a list position to the key that key computes for the item there.
 */
package com.taldeno.gameday.ui

import kotlin.jvm.internal.Lambda

internal class LeaguesItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
