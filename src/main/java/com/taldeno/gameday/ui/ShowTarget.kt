package com.taldeno.gameday.ui

import androidx.compose.ui.focus.FocusRequester

/** One wanted focus and the number of rows currently holding it — see [holding]. */
internal class ShowTarget {
    /**
     * Counts rows currently holding this target; a count of zero means nothing holds it.
     */
    var holders = 0
    val requester = FocusRequester()

    /** The requester while held, otherwise the default one. */
    fun orDefault(): FocusRequester = if (holders > 0) requester else FocusRequester.Default

    /**
     * Returns false when nothing holds the target, or when the focus request throws.
     */
    fun request(): Boolean {
        if (holders <= 0) return false
        return runCatching { requester.requestFocus() }.isSuccess
    }
}
