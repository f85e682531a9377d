/*
 * Writes the given rows to the view model's snapshot file as a two-argument suspend body. Any
 * throwable from the save comes back as a failed Result. Calling invoke builds a fresh instance
 * through create, which stores the scope, and then runs invokeSuspend once with a success value.
 * The save finishes inside that one call without ever suspending.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.taldeno.gameday

import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * Saves the built rows to the snapshot file as a coroutine body, reporting the outcome as a Result
 * instead of throwing.
 */
internal class SaveHomeSnapshot(private val model: AppViewModel, private val rows: List<GameRow>, completion: Continuation<Any?>?) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Result<Unit>>, Any?> {
    /**
     * Set only by create, on the new instance it returns.
     */
    private var receiverScope: Any? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // A failed resumption rethrows here before any save is attempted.
        result.getOrThrow()
        // Catching Throwable rather than Exception means errors as well as exceptions come back as
        // a failure value instead of escaping to the caller.
        return try {
            HomeSnapshot.save(model.snapshotFile, rows)
            Result.success(Unit)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }
    override fun create(value: Any?, completion: Continuation<*>): Continuation<kotlin.Unit> {
        val copy = SaveHomeSnapshot(model, rows, completion as Continuation<Any?>?)
        // Keeps the scope the lambda was started with alongside the copy that will run.
        copy.receiverScope = value
        return copy as Continuation<kotlin.Unit>
    }
    /**
     * Each invocation runs a fresh copy, so one instance can be started many times without sharing
     * state.
     */
    override fun invoke(scope: CoroutineScope, continuation: Continuation<Result<Unit>>): Any? = (create(scope, continuation) as SaveHomeSnapshot).invokeSuspend(Result.success(Unit))
}
