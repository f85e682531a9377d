/*
 * Runs model.rebuild as a suspend lambda body and completes with Unit. invoke makes a fresh copy
 * through create and calls invokeSuspend on it. label is set to 1 before rebuild starts. This
 * continuation can be resumed by a suspended rebuild, and when it is, the body finishes without
 * calling rebuild again. An exception from rebuild comes back as the result, and getOrThrow
 * rethrows it.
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
 * Coroutine body that runs rebuild once and completes with Unit, for use after a good stream is
 * remembered.
 */
internal class RememberGoodStreamRebuild(private val model: AppViewModel, completion: Continuation<Any?>?) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    private var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        // First run starts the rebuild; a resumption only finishes.
        if (label == 0) {
            label = 1
            // Suspends with rebuild when rebuild suspends. Because label is already 1, a
            // resumption skips a second rebuild.
            if ((model::rebuild).startCoroutineUninterceptedOrReturn(this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        }
        // The value rebuild produced is discarded.
        return Unit
    }
    override fun create(value: Any?, completion: Continuation<*>): Continuation<kotlin.Unit> = RememberGoodStreamRebuild(model, completion as Continuation<Any?>?) as Continuation<kotlin.Unit>
    /**
     * Each invoke makes a new copy with label 0, so every launch runs rebuild exactly once.
     */
    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? = (create(scope, continuation) as RememberGoodStreamRebuild).invokeSuspend(Result.success(Unit))
}
