/*
 * Carries AppViewModel.rederiveSaved across suspension: the four object slots, the long slot and
 * the label form its resumable frame, and each resume stores the delivered Result before calling
 * rederiveSaved again with this frame.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.taldeno.gameday

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class RederiveSavedContinuation(private val model: AppViewModel, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var savedFirst: Any? = null
    var savedSecond: Any? = null
    var savedThird: Any? = null
    var savedFourth: Any? = null
    var savedLong: Long = 0L
    var label: Int = 0
    var result: Any? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit tells rederiveSaved that it is being resumed with this frame.
        this.label = label or Int.MIN_VALUE
        // If rederiveSaved suspends again, the call returns the suspension marker, which goes back
        // to the resumer unchanged; otherwise its final value does.
        return (model::rederiveSaved).startCoroutineUninterceptedOrReturn(this)
    }
}
