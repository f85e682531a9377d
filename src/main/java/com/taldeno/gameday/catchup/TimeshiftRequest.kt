package com.taldeno.gameday.catchup

import java.time.Instant

/**
 * A timeshift request: absolute window [start, start+minutes], an explicit [seq] that is independent of
 * start/minutes, and an explicit in-stream [offsetMs] (defaults to 0).
 */
data class TimeshiftRequest(val start: Instant, val minutes: Int, val seq: Int, val offsetMs: Long = 0) {
    /**
     * The end is computed on every read, with minutes widened to Long before multiplying; for
     * example, 90 minutes gives start plus 5400 seconds.
     */
    val end: Instant get() = start.plusSeconds(minutes * 60L)
}
