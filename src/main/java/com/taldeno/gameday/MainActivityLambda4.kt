package com.taldeno.gameday

import androidx.compose.runtime.MutableState
import com.taldeno.gameday.walls.Wall

/**
 * Function object that captures the view model and five states, so a single GameView callback can
 * reach them all.
 */
internal class MainActivityLambda4(private val model: AppViewModel, private val valueA: MutableState<Long?>, private val valueB: MutableState<GameView?>, private val valueC: MutableState<Boolean>, private val valueD: MutableState<Pair<Wall, Int>?>, private val valueE: MutableState<GameView?>) : (GameView) -> Unit {

    /**
     * Forwards the captured values unchanged, with the GameView last; the result is returned as
     * Unit.
     */
    override fun invoke(gameView: GameView) {
        appOpenTappedGame(model, valueA, valueB, valueC, valueD, valueE, gameView)
    }

}
