package com.taldeno.gameday.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult

/** Saves the home page's scroll position into [HomeNav] on dispose. */
internal class HomeNavScrollDisposable(private val nav: HomeNav, private val scroll: ScrollState) :
    DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition, storing the last pixel offset so a later page
        // can restore it.
        nav.scroll = scroll.value
    }
}
