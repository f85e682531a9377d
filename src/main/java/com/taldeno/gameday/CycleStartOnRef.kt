package com.taldeno.gameday

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to cycleStartOn; receiver must be an AppViewModel or the cast throws.
 */
private class CycleStartOnRef(rcv: Any) : FunctionReferenceImpl(0, rcv, AppViewModel::class.java, "cycleStartOn", "cycleStartOn()V", 0), () -> Unit {
    override fun invoke() = (receiver as AppViewModel).cycleStartOn()
}
