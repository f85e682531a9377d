package com.taldeno.gameday

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 reference; the name and signature strings must stay in step with clearWatchHistory.
 */
private class ClearWatchHistoryRef(rcv: Any) : FunctionReferenceImpl(0, rcv, AppViewModel::class.java, "clearWatchHistory", "clearWatchHistory()V", 0), () -> Unit {
    override fun invoke() = (receiver as AppViewModel).clearWatchHistory()
}
