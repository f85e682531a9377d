package com.taldeno.gameday.ui

import androidx.compose.ui.focus.FocusRequester

/** One focus requester, only used while something holds it. */
private class Target {
    val requester = FocusRequester()
    var holders = 0
    /**
     * FocusRequester.Default stands in while nobody holds the requester, so nothing attaches to
     * it.
     */
    fun orDefault(): FocusRequester = if (holders > 0) requester else FocusRequester.Default
    /**
     * Focus is requested only while holders is above zero, and failures are ignored.
     */
    fun request() { if (holders > 0) runCatching { requester.requestFocus() } }
}
