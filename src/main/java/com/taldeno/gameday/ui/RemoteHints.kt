package com.taldeno.gameday.ui

/**
 * First-run remote control hints, remembered for the life of the process.
 */
internal object RemoteHints {
    /** Null until set; kept for the life of the process. */
    var shown: Boolean? = null
}
