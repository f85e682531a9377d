/*
 * Swapping the arguments sorts descending by favorite, so favorites (true) come first.
 */
package com.taldeno.gameday

internal class FavoriteFirst : Comparator<GameView> {
    override fun compare(a: GameView, b: GameView): Int = compareValues(b.favorite, a.favorite)
}
