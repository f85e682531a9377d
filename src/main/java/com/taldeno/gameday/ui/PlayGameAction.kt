/*
 * Zero-argument click handlers that start playback of a game, either from a stored view or through
 * HomeActions.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.GameView
import com.taldeno.gameday.home.JumpItem

private class PlayGameAction(
    private val playGame: (GameView) -> Unit,
    private val gameView: GameView,
) : () -> Unit {
    override fun invoke() {
        playGame(gameView)
    }
}

private class JumpGameAction(
    private val actions: HomeActions,
    private val item: JumpItem
) : () -> Unit {
    override fun invoke() {
        // item must be JumpItem.Game, or the cast throws when the handler runs.
        actions.playGame((item as JumpItem.Game).view)
    }
}
