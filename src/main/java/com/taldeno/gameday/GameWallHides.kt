/*
 * Exposes the spoiler check as a predicate over GameView, where true means the view is hidden.
 */
package com.taldeno.gameday

internal class GameWallHides(private val spoilers: Spoilers) : (GameView) -> Boolean {
    override fun invoke(view: GameView): Boolean = spoilers.hides(view)
}
