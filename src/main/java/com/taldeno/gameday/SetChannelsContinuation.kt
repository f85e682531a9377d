@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.taldeno.gameday

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Resumption frame for AppViewModel.setChannels. The saved slots hold its arguments and locals
 * while it is suspended.
 */
internal class SetChannelsContinuation(private val model: AppViewModel, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var savedFirst: Any? = null
    var savedSecond: Any? = null
    var savedThird: Any? = null
    var savedFourth: Any? = null
    var savedLong: Long = 0L
    var label: Int = 0
    var result: Any? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit tells setChannels that it is being resumed with this frame; its arguments come from the saved slots.
        this.label = label or Int.MIN_VALUE
        // The argument is passed as null because setChannels reads its real inputs from this
        // frame's saved slots.
        @Suppress("UNCHECKED_CAST")
        return (model::setChannels as (Any?, Continuation<Any?>) -> Any?)(null, this)
    }
}
