package com.taldeno.gameday

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Each call runs liveGames again; the list is not cached by this reference.
 */
private class LiveGamesRef(rcv: Any) : FunctionReferenceImpl(0, rcv, AppViewModel::class.java, "liveGames", "liveGames()Ljava/util/List;", 0), () -> List<GameView> {
    override fun invoke() = (receiver as AppViewModel).liveGames()
}
