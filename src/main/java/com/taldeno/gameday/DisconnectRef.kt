package com.taldeno.gameday

import com.taldeno.gameday.remote.PhoneHopperLink
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The receiver must be a PhoneHopperLink; disconnect takes no arguments and returns nothing.
 */
private class DisconnectRef(rcv: Any) : FunctionReferenceImpl(0, rcv, PhoneHopperLink::class.java, "disconnect", "disconnect()V", 0), () -> Unit {
    override fun invoke() = (receiver as PhoneHopperLink).disconnect()
}
