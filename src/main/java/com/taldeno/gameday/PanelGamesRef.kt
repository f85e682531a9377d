/*
 * Wraps an AppViewModel as a function that returns the GameView list from panelGames.
 */
package com.taldeno.gameday


private class PanelGamesRef(private val receiver: AppViewModel) : () -> List<GameView> {
    override fun invoke() = receiver.panelGames()
}
