package com.taldeno.gameday.ui

import android.os.SystemClock
import com.taldeno.gameday.diag.YagiLog

/**
 * Stall recovery: reconnects with backoff, at most [MAX_TRIES] times in a
 * rolling [WINDOW_MS]; after that [next] gives up.
 */
class Recovery(private val clock: () -> Long = { SystemClock.uptimeMillis() }) {
    private val recent = ArrayDeque<Long>()
    private var cause: Stall? = null
    private var startedAt = 0L

    /**
     * Starts a recovery and returns the delay before reconnecting, or null
     * once [MAX_TRIES] attempts fall within [WINDOW_MS]. Older attempts
     * expire from the window.
     */
    fun next(stall: Stall, label: String): Long? {
        val now = clock()
        // Attempts older than WINDOW_MS expire first, so a fourth attempt is allowed once the
        // oldest is more than 3 minutes old.
        while (recent.isNotEmpty() && now - recent.first() > Companion.WINDOW_MS) recent.removeFirst()
        if (recent.size >= Companion.MAX_TRIES) {
            YagiLog.i("YagiPlay", "RECOVER gave up (${stall.label}, ${Companion.MAX_TRIES} tries in ${Companion.WINDOW_MS / 60_000} min)  $label")
            return null
        }
        // recent.size is below MAX_TRIES here, so it always indexes BACKOFF_MS: 0, 2,000 then
        // 5,000 ms for the first, second and third attempt in the window.
        val delay = Companion.BACKOFF_MS[recent.size]
        recent.addLast(now)
        begin(stall, label, delay)
        return delay
    }

    /** A user-chosen reconnection: clears the attempts and starts at once. */
    fun manual(label: String) {
        // Clearing the attempts means automatic recovery after a manual one starts again with no
        // delay.
        recent.clear()
        begin(Stall.MANUAL, label, 0)
    }

    /** Forgets the attempts and any recovery in progress. */
    fun reset() {
        recent.clear()
        cause = null
    }

    /** Logs how long the recovery in progress took, then ends it. */
    fun ready(label: String) {
        // Without a recovery in progress nothing is logged, so repeated ready calls log once.
        val reason = cause ?: return
        YagiLog.i("YagiPlay", "RECOVERED from ${reason.label} in ${clock() - startedAt} ms  $label")
        cause = null
    }

    val recovering: Boolean get() = cause != null

    private fun begin(stall: Stall, label: String, delay: Long) {
        startedAt = clock()
        cause = stall
        YagiLog.i("YagiPlay", "RECOVER ${stall.label}, reconnecting in $delay ms  $label")
    }

    companion object {
        const val MAX_TRIES = 3
        const val WINDOW_MS = 3 * 60_000L
        /**
         * Must hold at least MAX_TRIES entries.
         */
        private val BACKOFF_MS = longArrayOf(0, 2_000, 5_000)
    }
}
