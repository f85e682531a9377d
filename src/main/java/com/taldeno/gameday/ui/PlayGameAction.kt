package com.taldeno.gameday.ui

import com.taldeno.gameday.GameView

/**
 * Binds one GameView so the click handler takes no arguments.
 */
private class PlayGameAction(
    private val playGame: (GameView) -> Unit,
    private val gameView: GameView,
) : () -> Unit {
    override fun invoke() {
        playGame(gameView)
    }
}
