package com.taldeno.gameday.ui

import com.taldeno.gameday.hopper.HopperItem

/**
 * Gives every slot the same null content type, so all slots share one reuse pool.
 */
public class HopperStripContentTypeLambda(
    private val items: List<HopperItem>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        // Still indexes the list, so an out-of-range index throws rather than returning null.
        items.get(p1)
        return null
    }
}
