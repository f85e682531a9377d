package com.taldeno.gameday.ui

import com.taldeno.gameday.home.HowTo

// Opens the guide for a how-to entry.
internal class GetMoreGuideAction internal constructor(
    internal val actions: HomeActions,
    internal val h: HowTo
) : () -> Unit {

    override fun invoke() {
        // The false flag is always passed for guides opened from this row.
        actions.guide.invoke(h, false)
    }
}
