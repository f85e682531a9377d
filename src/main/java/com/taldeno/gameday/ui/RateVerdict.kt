package com.taldeno.gameday.ui

/**
 * What the rate meter judges about the current fetch.
 *
 * UNKNOWN until the retained parts span [RateMeter.WINDOW_MS] and give a
 * ratio. STALLED when nothing flowed in the recent tail.
 */
data class RateVerdict(val kind: Kind, val window: RateWindow?) {
    /**
     * STALLED is checked before SLOW, so a stalled fetch is never also reported slow.
     */
    enum class Kind { UNKNOWN, FINE, STALLED, SLOW }

    val slow: Boolean get() = kind == Kind.SLOW
}
