package com.taldeno.gameday

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 reference to cycleSpoilers; a non-AppViewModel receiver throws ClassCastException on
 * invoke.
 */
private class CycleSpoilersRef(rcv: Any) : FunctionReferenceImpl(0, rcv, AppViewModel::class.java, "cycleSpoilers", "cycleSpoilers()V", 0), () -> Unit {
    override fun invoke() = (receiver as AppViewModel).cycleSpoilers()
}
