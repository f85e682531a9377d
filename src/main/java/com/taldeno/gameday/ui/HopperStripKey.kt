/*
 * Maps a lazy list index to the supplied key function's result for that index and its item.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.hopper.HopperItem

public class HopperStripKey(
    private val key: Function2<Int, HopperItem, Any>,
    private val items: List<HopperItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items.get(index))
}
