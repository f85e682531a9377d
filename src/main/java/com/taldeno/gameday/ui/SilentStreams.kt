package com.taldeno.gameday.ui

import android.os.SystemClock

/**
 * Notices feeds that play nothing: loads where nothing arrived are kept for [WINDOW_MS], and
 * [NEEDED] of them spanning at least two streams count as silence.
 *
 * In-memory only and process-wide through [shared].
 */
class SilentStreams(
    private val clock: () -> Long = { SystemClock.uptimeMillis() },
) {
    /** Recent loads where nothing arrived: stream and time, oldest first. */
    private val loads = ArrayDeque<Pair<String, Long>>()

    /**
     * Records that [stream] delivered nothing; true once at least [NEEDED] such loads within
     * [WINDOW_MS] span at least two streams.
     */
    @Synchronized
    fun nothingArrived(stream: String): Boolean {
        val now = clock()
        // Loads older than the window are dropped first, so the count below covers only the last
        // three minutes, e.g. a load at 0 ms is gone by 180001 ms.
        while (loads.isNotEmpty() && now - loads.first().second > WINDOW_MS) loads.removeFirst()
        loads.addLast(stream to now)
        // Three silent loads of one stream never count; with a, a, b inside the window the answer
        // is true.
        return loads.size >= NEEDED && loads.map { it.first }.distinct().size >= 2
    }

    /** A stream played: forget the recorded loads. */
    @Synchronized
    fun played() = loads.clear()

    companion object {
        const val HD_KBPS = 6000L

        const val NEEDED = 3
        const val WINDOW_MS = 3 * 60 * 1000L

        // One instance per process, so silence seen on any screen adds up until something plays.
        val shared = SilentStreams()
    }
}
