package com.taldeno.gameday

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2; the Long is primitive J in the signature, so a nullable Long would break the match.
 */
private class MarkBadStreamRef(rcv: Any) : FunctionReferenceImpl(2, rcv, AppViewModel::class.java, "markBadStream", "markBadStream(Ljava/lang/String;J)V", 0), (String, Long) -> Unit {
    override fun invoke(id: String, value: Long) = (receiver as AppViewModel).markBadStream(id, value)
}
