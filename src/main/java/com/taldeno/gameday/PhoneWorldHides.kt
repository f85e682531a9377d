package com.taldeno.gameday

/** Adapts [Spoilers.hides] (method reference) into a `Function1<GameView, Boolean>`. */
internal class PhoneWorldHides(private val hiding: Spoilers) :
    Function1<GameView, Boolean> by { g: GameView -> hiding.hides(g) }
