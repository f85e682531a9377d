/*
 * Wraps an item and a callback in a no-argument function that calls the callback with that item.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.data.VodItem

internal class OpenItemAction(
    private val onOpen: (VodItem) -> Unit,
    private val item: VodItem,
) : (() -> Unit) {
    override fun invoke() {
        onOpen(item)
    }
}
