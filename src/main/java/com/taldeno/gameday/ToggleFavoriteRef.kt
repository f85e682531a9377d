package com.taldeno.gameday

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1: the id passes unchanged, so toggling twice with one id calls toggleFavorite twice.
 */
private class ToggleFavoriteRef(rcv: Any) : FunctionReferenceImpl(1, rcv, AppViewModel::class.java, "toggleFavorite", "toggleFavorite(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(id: String) = (receiver as AppViewModel).toggleFavorite(id)
}
