/*
 * Wraps Spoilers.hides as a predicate over GameView, where true hides the view.
 */
package com.taldeno.gameday

internal class HopperTopHides(private val spoilers: Spoilers) : (GameView) -> Boolean {
    override fun invoke(view: GameView): Boolean = spoilers.hides(view)
}
