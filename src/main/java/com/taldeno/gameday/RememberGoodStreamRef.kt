package com.taldeno.gameday

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 3; the Long and Boolean appear as J and Z in the signature, so their order must stay id,
 * value, flag.
 */
private class RememberGoodStreamRef(rcv: Any) : FunctionReferenceImpl(3, rcv, AppViewModel::class.java, "rememberGoodStream", "rememberGoodStream(Ljava/lang/String;JZ)V", 0), (String, Long, Boolean) -> Unit {
    override fun invoke(id: String, value: Long, flag: Boolean) = (receiver as AppViewModel).rememberGoodStream(id, value, flag)
}
