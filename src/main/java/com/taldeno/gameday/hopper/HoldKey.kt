package com.taldeno.gameday.hopper

/**
 * Tells a tap of the remote's OK key from a hold. One run of the key can end in two ways: the
 * key comes up, or the hold deadline passes. Both go through this one state machine, so a held
 * OK never also counts as a tap when the key finally comes up.
 *
 * Immutable: every transition returns the next state plus the gesture it completes.
 */
data class HoldKey(
    /** Uptime of the key-down that started the current run; null when no run is active. */
    val downAt: Long? = null,
    /** A hold was delivered for this run; it ends with the key going up, not with a tap. */
    val held: Boolean = false,
) {
    enum class Action { NONE, TAP, HOLD }

    data class Step(val key: HoldKey, val action: Action)

    /**
     * A key-down event. The initial press (repeatCount 0) starts the run and the timer; any
     * repeat of a run that is not yet held completes the hold.
     */
    fun down(repeatCount: Int, uptime: Long): Step = when {
        /**
         * A fresh press always restarts the run and clears any hold, even if the previous run
         * never saw its key come up.
         */
        repeatCount == 0                         -> Step(HoldKey(downAt = uptime), Action.NONE)
        /**
         * Key repeats arrive only while the key stays down, so the first repeat ends the run as a
         * hold before the deadline check fires.
         */
        downAt != null && !held                  -> Step(copy(held = true), Action.HOLD)
        else                                     -> Step(this, Action.NONE)  // already held or no run started
    }

    /** The key came up. A run that was already held ends silently; a run not held yet is a tap. */
    fun up(): Step = Step(HoldKey(), if (downAt != null && !held) Action.TAP else Action.NONE)

    /** The hold deadline: a run that has been down [HOLD_MS] (no release yet) is a completed hold. */
    fun timeout(uptime: Long): Step {
        val t = downAt
        // With downAt 1000, a deadline check at 1600 yields HOLD and one at 1599 yields nothing;
        // held blocks a second HOLD from repeats.
        return if (t != null && !held && uptime - t >= HOLD_MS) Step(copy(held = true), Action.HOLD)
        else Step(this, Action.NONE)
    }

    /** uptimeMillis at which the current run becomes a hold, or null when nothing is pending. */
    val holdAt: Long? get() = downAt?.takeIf { !held }?.plus(HOLD_MS)

    companion object {
        // Both holdAt and timeout measure against this, so a scheduled check at holdAt always
        // completes the hold.
        const val HOLD_MS = 600L
    }
}
