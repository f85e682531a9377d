/*
 * Extends a comparator chain: when the previous comparator ties, games are ordered by their
 * league's enum position.
 */
package com.taldeno.gameday

internal class ByLeague(private val previous: Comparator<GameView>) : Comparator<GameView> {
    override fun compare(a: GameView, b: GameView): Int {
        val earlier = previous.compare(a, b)
        return if (earlier != 0) earlier else compareValues(a.game.league.ordinal, b.game.league.ordinal)
    }
}
