package com.taldeno.gameday

/** Whether the spoiler rule hides the game. */
class SpoilerHides internal constructor(private val spoilers: Spoilers) : (GameView) -> Boolean {
    /**
     * True means the game should be hidden under the current spoiler rule.
     */
    override operator fun invoke(v: GameView) = spoilers.hides(v)
}
