package com.taldeno.gameday

import androidx.compose.runtime.MutableState

/**
 * Function object that captures the view model and five states, so a single GameView callback can
 * reach them all.
 */
internal class MainActivityLambda4(private val model: AppViewModel, private val valueA: MutableState<*>, private val valueB: MutableState<*>, private val valueC: MutableState<*>, private val valueD: MutableState<*>, private val valueE: MutableState<*>) : (GameView) -> Any {

    /**
     * Forwards the captured values unchanged, with the GameView last; the result is returned as
     * Any.
     */
    override fun invoke(gameView: GameView): Any {
        return onGameView(model, valueA, valueB, valueC, valueD, valueE, gameView)
    }

}
