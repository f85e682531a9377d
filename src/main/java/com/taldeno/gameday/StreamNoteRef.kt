package com.taldeno.gameday

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2: the id and the Long pass through, and the String note is returned unchanged.
 */
private class StreamNoteRef(rcv: Any) : FunctionReferenceImpl(2, rcv, AppViewModel::class.java, "streamNote", "streamNote(Ljava/lang/String;J)Ljava/lang/String;", 0), (String, Long) -> String {
    override fun invoke(id: String, value: Long) = (receiver as AppViewModel).streamNote(id, value)
}
