package com.taldeno.gameday

import com.taldeno.gameday.catchup.KickoffCheck
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Unlike the other stream references, the Long here may be null and travels as a boxed Long, and a
 * null KickoffCheck is returned as null.
 */
private class CatchUpForRef(rcv: Any) : FunctionReferenceImpl(2, rcv, AppViewModel::class.java, "catchUpFor", "catchUpFor(Ljava/lang/String;Ljava/lang/Long;)Lcom/taldeno/gameday/catchup/KickoffCheck;", 0), (String, Long?) -> KickoffCheck? {
    override fun invoke(id: String, value: Long?) = (receiver as AppViewModel).catchUpFor(id, value)
}
