package com.taldeno.gameday

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Each call runs panelGames again; the signature names java.util.List as the return type.
 */
private class PanelGamesRef(rcv: Any) : FunctionReferenceImpl(0, rcv, AppViewModel::class.java, "panelGames", "panelGames()Ljava/util/List;", 0), () -> List<GameView> {
    override fun invoke() = (receiver as AppViewModel).panelGames()
}
