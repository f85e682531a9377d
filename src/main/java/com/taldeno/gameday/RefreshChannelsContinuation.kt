/*
 * Resumable frame for AppViewModel.refreshChannels, holding only the label and the last Result,
 * with no saved slots; invokeSuspend re-enters refreshChannels with this object after each
 * resumption.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.taldeno.gameday

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class RefreshChannelsContinuation(private val model: AppViewModel, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var label: Int = 0
    var result: Any? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // The Result is stored whole, success or failure, and is not unwrapped here.
        this.result = result
        // The sign bit tells refreshChannels that it is being resumed with this frame.
        this.label = label or Int.MIN_VALUE
        return (model::refreshChannels).startCoroutineUninterceptedOrReturn(this)
    }
}
