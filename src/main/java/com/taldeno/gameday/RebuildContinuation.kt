/*
 * Holds the suspended state of AppViewModel.rebuild: when the awaited call finishes, invokeSuspend
 * records the result and re-enters rebuild with this same object, so rebuild can continue where it
 * stopped instead of starting over.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.taldeno.gameday

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class RebuildContinuation(private val model: AppViewModel, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var savedFirst: Any? = null
    var savedSecond: Any? = null
    var savedThird: Any? = null
    var savedLong: Long = 0L
    var label: Int = 0
    var result: Any? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit tells rebuild that it is being resumed with this frame.
        this.label = label or Int.MIN_VALUE
        // Passing this frame rather than a fresh one keeps the saved slots and label for rebuild
        // to pick up.
        return (model::rebuild).startCoroutineUninterceptedOrReturn(this)
    }
}
