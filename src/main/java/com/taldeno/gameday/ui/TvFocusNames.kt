package com.taldeno.gameday.ui

/**
 * The diagnostic name for where focus is, read from the screen's focus flags: header first, then
 * rail, then list.
 */
internal object TvFocusNames {
    /**
     * Checked in order, so header wins over rail and rail over list when several flags are set.
     */
    fun of(header: Boolean, rail: Boolean, list: Boolean): String =
        if (header) "header" else if (rail) "rail" else if (list) "results or Clear" else "nothing"
}
