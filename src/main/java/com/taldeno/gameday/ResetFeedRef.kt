package com.taldeno.gameday

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to resetFeed; the receiver is fixed when the reference is built.
 */
private class ResetFeedRef(rcv: Any) : FunctionReferenceImpl(0, rcv, AppViewModel::class.java, "resetFeed", "resetFeed()V", 0), () -> Unit {
    override fun invoke() = (receiver as AppViewModel).resetFeed()
}
