/*
 * Serves as the content-type function for a lazy strip of HopperItem entries: it is called with a
 * slot index and gives the same answer for every slot.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.hopper.HopperItem

/**
 * Gives every slot the same null content type, so all slots share one reuse pool.
 */
public class HopperStripContentType(
    private val items: List<HopperItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Still indexes the list, so an out-of-range index throws rather than returning null.
        items.get(index)
        return null
    }
}
