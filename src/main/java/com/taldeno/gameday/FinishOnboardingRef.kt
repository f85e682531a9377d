package com.taldeno.gameday

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to finishOnboarding; arity 0 and the receiver is cast on every call.
 */
private class FinishOnboardingRef(rcv: Any) : FunctionReferenceImpl(0, rcv, AppViewModel::class.java, "finishOnboarding", "finishOnboarding()V", 0), () -> Unit {
    override fun invoke() = (receiver as AppViewModel).finishOnboarding()
}
