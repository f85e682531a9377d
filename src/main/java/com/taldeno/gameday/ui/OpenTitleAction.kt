/*
 * Zero-argument click handler that passes its stored title to openTitle.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.data.VodItem

private class OpenTitleAction(
    private val openTitle: (VodItem) -> Unit,
    private val item: VodItem,
) : () -> Unit {
    override fun invoke() {
        openTitle(item)
    }
}
