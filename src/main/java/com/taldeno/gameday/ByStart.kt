/*
 * Keeps the previous comparator's order and breaks only its ties by game start, earliest first.
 */
package com.taldeno.gameday

internal class ByStart(private val previous: Comparator<GameView>) : Comparator<GameView> {
    override fun compare(a: GameView, b: GameView): Int {
        val earlier = previous.compare(a, b)
        return if (earlier != 0) earlier else compareValues(a.game.start, b.game.start)
    }
}
