package com.taldeno.gameday

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0; the String from cyclePlayerIdentity is returned to the caller unchanged.
 */
private class CyclePlayerIdentityRef(rcv: Any) : FunctionReferenceImpl(0, rcv, AppViewModel::class.java, "cyclePlayerIdentity", "cyclePlayerIdentity()Ljava/lang/String;", 0), () -> String {
    override fun invoke() = (receiver as AppViewModel).cyclePlayerIdentity()
}
