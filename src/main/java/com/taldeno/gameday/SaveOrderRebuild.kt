/*
 * Runs the view model's suspend rebuild as a two-argument coroutine body and completes with Unit.
 * invoke makes a fresh instance through create and calls invokeSuspend. If rebuild suspends, that
 * same instance is resumed later with rebuild's outcome, and label steers the second call past the
 * start step. A failed rebuild surfaces as the exception thrown by getOrThrow on that resumption.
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
 * Coroutine body that reruns rebuild once and finishes with Unit, for use after the order is
 * saved.
 */
internal class SaveOrderRebuild(private val model: AppViewModel, completion: Continuation<Any?>?) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    /**
     * 0 before rebuild has been started, 1 after; every instance made by create starts at 0.
     */
    private var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        // First run starts the rebuild; a resumption only finishes.
        if (label == 0) {
            label = 1
            // Setting label before the call ensures a resumption never starts rebuild a second
            // time.
            if ((model::rebuild).startCoroutineUninterceptedOrReturn(this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        }
        // Returns Unit whether rebuild finished at once or after a resumption.
        return Unit
    }
    /**
     * The scope argument is dropped; only the model and the completion go into the new instance.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<kotlin.Unit> = SaveOrderRebuild(model, completion as Continuation<Any?>?) as Continuation<kotlin.Unit>
    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? = (create(scope, continuation) as SaveOrderRebuild).invokeSuspend(Result.success(Unit))
}
