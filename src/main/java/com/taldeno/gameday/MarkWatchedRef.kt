package com.taldeno.gameday

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1: the id passes straight to markWatched; a non-AppViewModel receiver throws.
 */
private class MarkWatchedRef(rcv: Any) : FunctionReferenceImpl(1, rcv, AppViewModel::class.java, "markWatched", "markWatched(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(id: String) = (receiver as AppViewModel).markWatched(id)
}
