package com.taldeno.gameday

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Unlike most references here, this one targets LiveTvModel, so the receiver must be a
 * LiveTvModel.
 */
private class ShowAllGroupsRef(rcv: Any) : FunctionReferenceImpl(0, rcv, LiveTvModel::class.java, "showAllGroups", "showAllGroups()V", 0), () -> Unit {
    override fun invoke() = (receiver as LiveTvModel).showAllGroups()
}
