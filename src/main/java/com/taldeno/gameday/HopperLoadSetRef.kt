package com.taldeno.gameday

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1: the single String goes straight through, and a null Integer result stays null.
 */
private class HopperLoadSetRef(rcv: Any) : FunctionReferenceImpl(1, rcv, AppViewModel::class.java, "hopperLoadSet", "hopperLoadSet(Ljava/lang/String;)Ljava/lang/Integer;", 0), (String) -> Int? {
    override fun invoke(urls: String) = (receiver as AppViewModel).hopperLoadSet(urls)
}
