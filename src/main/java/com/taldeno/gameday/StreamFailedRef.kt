package com.taldeno.gameday

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same shape as MarkBadStreamRef: the id and a primitive Long, with no return value.
 */
private class StreamFailedRef(rcv: Any) : FunctionReferenceImpl(2, rcv, AppViewModel::class.java, "streamFailed", "streamFailed(Ljava/lang/String;J)V", 0), (String, Long) -> Unit {
    override fun invoke(id: String, value: Long) = (receiver as AppViewModel).streamFailed(id, value)
}
