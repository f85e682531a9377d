package com.taldeno.gameday.ui

import com.taldeno.gameday.data.VodItem

// Default mapper that yields no value for any item.
internal object VodBrowseTitleRowItemMapper : Function1<VodItem, Nothing?> {
    /**
     * Always null, whatever the item.
     */
    override fun invoke(item: VodItem) = null
}
