package com.taldeno.gameday.ui

/**
 * App-process marker. Held in memory only, so it starts over with every new
 * process instead of being restored with saved state.
 */
internal object AppOpen {
    /**
     * Starts false in every new process, because nothing restores it.
     */
    var done = false
}
