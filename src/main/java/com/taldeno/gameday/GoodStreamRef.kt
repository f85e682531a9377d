package com.taldeno.gameday

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The returned Pair of Long and Boolean comes straight from goodStream and is not changed here.
 */
private class GoodStreamRef(rcv: Any) : FunctionReferenceImpl(1, rcv, AppViewModel::class.java, "goodStream", "goodStream(Ljava/lang/String;)Lkotlin/Pair;", 0), (String) -> Pair<Long, Boolean> {
    override fun invoke(id: String) = (receiver as AppViewModel).goodStream(id)
}
