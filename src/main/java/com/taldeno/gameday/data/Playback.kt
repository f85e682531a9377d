package com.taldeno.gameday.data

/**
 * When the player was last started.
 */
object Playback {
    /** Epoch millis. Zero until the player has opened at all. */
    @Volatile
    var lastStart: Long = 0
        private set

    fun started(at: Long = System.currentTimeMillis()) {
        lastStart = at
    }
}
