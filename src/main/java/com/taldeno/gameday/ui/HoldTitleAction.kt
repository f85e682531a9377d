/*
 * Adapts a hold callback into a no-argument action that passes a Title item's entry; any other
 * item kind throws.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.home.JumpItem

private class HoldTitleAction(
    private val onHold: (WatchEntry) -> Unit,
    private val item: JumpItem
) : () -> Unit {
    override fun invoke() {
        onHold((item as JumpItem.Title).entry)
    }
}
