/*
 * Binds one item to the open callback as an argument-free action.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.data.VodItem

internal class VodBrowseTitleRowOpenItem(
    private val onOpen: (VodItem) -> Unit,
    private val item: VodItem,
) : Function0<Unit> {
    override fun invoke() {
        onOpen(item)
    }
}
