package com.taldeno.gameday

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to hopperFillTop; the signature string must keep the Int return shown as I.
 */
private class HopperFillTopRef(rcv: Any) : FunctionReferenceImpl(0, rcv, AppViewModel::class.java, "hopperFillTop", "hopperFillTop()I", 0), () -> Int {
    override fun invoke() = (receiver as AppViewModel).hopperFillTop()
}
