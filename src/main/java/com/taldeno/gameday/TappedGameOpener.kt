/*
 * Adapts the tapped-game handler to a one-argument callback: it holds the view model and five
 * Compose states and hands each tapped GameView to appOpenTappedGame along with them.
 */
package com.taldeno.gameday

import androidx.compose.runtime.MutableState
import com.taldeno.gameday.walls.Wall

/**
 * Function object that captures the view model and five states, so a single GameView callback can
 * reach them all.
 */
internal class TappedGameOpener(private val model: AppViewModel, private val guideAt: MutableState<Long?>, private val focused: MutableState<GameView?>, private val gameOpen: MutableState<Boolean>, private val wallLook: MutableState<Pair<Wall, Int>?>, private val shownGame: MutableState<GameView?>) : (GameView) -> Unit {

    /**
     * Forwards the captured values unchanged, with the GameView last; the result is returned as
     * Unit.
     */
    override fun invoke(gameView: GameView) {
        // The states are passed by reference, so writes made inside appOpenTappedGame reach
        // everyone reading these same MutableState objects.
        appOpenTappedGame(model, guideAt, focused, gameOpen, wallLook, shownGame, gameView)
    }

}
