/*
 * Runs model.refreshChannels as the body of a suspend lambda and completes with Unit. invoke makes
 * a fresh copy through create and calls invokeSuspend on it. label moves to 1 before the refresh
 * starts. If refreshChannels suspends and later resumes this continuation, the body returns Unit
 * instead of starting a second refresh. A failure from refreshChannels comes back as the
 * resumption result and getOrThrow rethrows it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.taldeno.gameday

import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that runs refreshChannels once and completes with Unit.
 */
internal class RefreshNow(private val model: AppViewModel, completion: Continuation<Any?>?) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    /**
     * It is 0 before the refresh starts and 1 after. Every copy made by create starts at 0.
     */
    private var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        // First run starts the refresh; a resumption only finishes.
        if (label == 0) {
            label = 1
            // If refreshChannels suspends, this lambda suspends too. Its resumption then arrives
            // with label 1.
            if ((model::refreshChannels).startCoroutineUninterceptedOrReturn(this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        }
        // Whatever refreshChannels returned is discarded; only completion matters.
        return Unit
    }
    override fun create(value: Any?, completion: Continuation<*>): Continuation<kotlin.Unit> = RefreshNow(model, completion as Continuation<Any?>?) as Continuation<kotlin.Unit>
    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? = (create(scope, continuation) as RefreshNow).invokeSuspend(Result.success(Unit))
}
