package com.taldeno.gameday.timeshift

/**
 * Decides what a key press does. It holds no state and reads none: the caller hands it everything as of this press.
 */
object SportsKeys {
    const val ALERT_HINT = "hold Play/Pause to hop"

    /**
     * What a single key does. [recordingStepMs] is non-null while the player is in the recording, which changes what
     * the directional keys carry.
     */
    fun route(key: Key, repeatCount: Int, recordingStepMs: Long?, buffer: Boolean, inBuffer: Boolean, feedStrip: Boolean = false): Route = when {
        // The feed strip takes Down before the game switch below, so Down opens the strip whenever
        // it is offered.
        key == Key.DOWN && feedStrip -> Route.FeedStrip
        key == Key.UP -> Route.Game(-1)
        key == Key.DOWN -> Route.Game(1)
        // in the recording the arrows step by the given amount and the coarse keys by five minutes
        recordingStepMs != null -> when (key) {
            Key.LEFT -> Route.Recording(-recordingStepMs)
            Key.RIGHT -> Route.Recording(recordingStepMs)
            // Up and Down are handled above, so the else branch here only sees Fast-forward.
            Key.REWIND -> Route.Recording(-5 * 60_000L)
            else -> Route.Recording(5 * 60_000L)
        }
        // Rewind works even before the player is in the buffer, so it is how a viewer first steps
        // back from live.
        buffer && key == Key.REWIND -> Route.Buffer(-60_000)
        // Fast-forward outside the buffer does nothing, since the player is already at live.
        buffer && key == Key.FAST_FORWARD -> if (inBuffer) Route.Buffer(60_000) else Route.None
        // the step grows with the repeat count of a held arrow
        buffer && inBuffer && key == Key.LEFT -> Route.Buffer(-LocalCursor.stepFor(repeatCount))
        buffer && inBuffer && key == Key.RIGHT -> Route.Buffer(LocalCursor.stepFor(repeatCount))
        // over live an arrow switches stream once; repeats of a held arrow do nothing
        key == Key.LEFT -> if (repeatCount == 0) Route.Stream(-1) else Route.None
        key == Key.RIGHT -> if (repeatCount == 0) Route.Stream(1) else Route.None
        else -> Route.None
    }

    /** The player counts as in the buffer while it is active and paused, gathering, or behind live. */
    fun inBuffer(active: Boolean, behindMs: Long, paused: Boolean, gathering: Boolean): Boolean =
        active && (paused || gathering || !ShiftPolicy.atLive(behindMs))

    enum class Key { LEFT, RIGHT, REWIND, FAST_FORWARD, UP, DOWN }

    enum class PlayPause { TOGGLE_PAUSE, OPEN_HOPPER, LAST_FEED, CLOSE_HOPPER, NONE }

    /** Maps a Play/Pause action to its outcome. */
    fun playPause(action: PlayPauseKey.Action, alert: Boolean, lastFeed: Boolean = false): PlayPause = when (action) {
        PlayPauseKey.Action.TOGGLE_PAUSE -> PlayPause.TOGGLE_PAUSE
        // with an alert showing the hopper always opens instead of hopping to the last feed
        PlayPauseKey.Action.OPEN_HOPPER -> if (lastFeed && !alert) PlayPause.LAST_FEED else PlayPause.OPEN_HOPPER
        PlayPauseKey.Action.CLOSE_HOPPER -> PlayPause.CLOSE_HOPPER
        PlayPauseKey.Action.NONE -> PlayPause.NONE
    }

    /** Everything a consumed key does. */
    sealed interface Route {
        data class Game(val delta: Int) : Route
        data class Stream(val delta: Int) : Route
        data object FeedStrip : Route
        data class Buffer(val deltaMs: Long) : Route
        data class Recording(val deltaMs: Long) : Route
        data object None : Route
    }
}
