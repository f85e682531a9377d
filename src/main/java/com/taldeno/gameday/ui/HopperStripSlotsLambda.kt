/*
 * Holds the strip's items, navigation state and callbacks, and when invoked with a LazyListScope
 * forwards them all to hopperStripItems.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.taldeno.gameday.GameView
import com.taldeno.gameday.hopper.HopperItem
import com.taldeno.gameday.hopper.HopperNav

public class HopperStripSlotsLambda(
    private val items: List<HopperItem>,
    private val replayingId: String?,
    private val nav: HopperNav,
    private val playingKey: String?,
    private val nowOn: (Any?) -> String?,
    private val hide: (GameView) -> Boolean
) : Function1<LazyListScope, Unit> {
    /**
     * The scope goes last, after the captured values, which are the same references on every call.
     */
    override fun invoke(p1: LazyListScope): Unit = hopperStripItems(
        items,
        replayingId,
        nav,
        playingKey,
        nowOn,
        hide,
        p1
    )
}
