package com.taldeno.gameday.ui

// Default per-item mapper of a lazy list: yields null for every item.
object VodBrowseTitleRowNoKey : Function1<Any?, Nothing?> {
    /**
     * Always null for any item, including null.
     */
    override fun invoke(it: Any?) = null
}
