package com.taldeno.gameday.ui

import com.taldeno.gameday.data.VodTitle

// Default mapper that yields no value for any title.
internal object VodBrowseTitleRowTitleMapper : Function1<VodTitle, Nothing?> {
    /**
     * Always null, whatever the title.
     */
    override fun invoke(title: VodTitle) = null
}
