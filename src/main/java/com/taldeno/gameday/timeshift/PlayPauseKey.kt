package com.taldeno.gameday.timeshift

data class PlayPauseKey(val downAt: Long? = null, val held: Boolean = false) {

    /** A tap toggles pause on release; a hold opens the hopper instead. */
    fun down(repeatCount: Int, hopperOpen: Boolean, uptime: Long): Step = when {
        // a fresh press while the hopper is open closes it
        repeatCount == 0 && hopperOpen -> Step(PlayPauseKey(), Action.CLOSE_HOPPER)
        // A fresh press only records its time; whether it is a tap or a hold is decided on release
        // or timeout.
        repeatCount == 0 -> Step(PlayPauseKey(downAt = uptime), Action.NONE)
        // a repeat while still pending counts as a hold
        downAt != null && !held -> Step(copy(held = true), Action.OPEN_HOPPER)
        else -> Step(this, Action.NONE)
    }

    /**
     * Release toggles only if no hold fired; any release resets the key.
     */
    fun up(): Step = Step(PlayPauseKey(), if (downAt != null && !held) Action.TOGGLE_PAUSE else Action.NONE)

    /** Opens the hopper once a pending press has lasted [HOLD_MS]. */
    fun timeout(uptime: Long): Step = if (downAt != null && !held && uptime - downAt >= HOLD_MS) {
        Step(copy(held = true), Action.OPEN_HOPPER)
    } else Step(this, Action.NONE)

    /** When a pending press turns into a hold, or null if none is pending. */
    val holdAt: Long?
        get() = if (downAt != null && !held) downAt + HOLD_MS else null

    data class Step(val key: PlayPauseKey, val action: Action)

    enum class Action { NONE, TOGGLE_PAUSE, OPEN_HOPPER, CLOSE_HOPPER }

    companion object {
        const val HOLD_MS = 600L
    }
}
