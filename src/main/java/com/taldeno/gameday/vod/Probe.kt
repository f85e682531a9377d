package com.taldeno.gameday.vod

/** Decoding sample bytes to find the tracks: [Done] = tracks found, [Need] = not enough yet. */
sealed interface Probe {
    /**
     * Returned when the sample read so far cannot yet yield the tracks.
     */
    data class Need(val offset: Long, val min: Long, val want: Long) : Probe
    data class Done(val tracks: FileTracks) : Probe
}
