package com.taldeno.gameday

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to hopperClearAuto; arity 0, and the cast fails unless receiver is an
 * AppViewModel.
 */
private class HopperClearAutoRef(rcv: Any) : FunctionReferenceImpl(0, rcv, AppViewModel::class.java, "hopperClearAuto", "hopperClearAuto()V", 0), () -> Unit {
    override fun invoke() { (receiver as AppViewModel).hopperClearAuto() }
}
