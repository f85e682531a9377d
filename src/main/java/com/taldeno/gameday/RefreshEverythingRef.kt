package com.taldeno.gameday

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to refreshEverything; arity 0, and the receiver must be an AppViewModel.
 */
private class RefreshEverythingRef(rcv: Any) : FunctionReferenceImpl(0, rcv, AppViewModel::class.java, "refreshEverything", "refreshEverything()V", 0), () -> Unit {
    override fun invoke() = (receiver as AppViewModel).refreshEverything()
}
