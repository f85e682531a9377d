/*
 * Wraps an AppViewModel as a function that returns the GameView list from liveGames.
 */
package com.taldeno.gameday


private class LiveGamesRef(private val receiver: AppViewModel) : () -> List<GameView> {
    override fun invoke() = receiver.liveGames()
}
