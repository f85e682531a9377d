/*
 * Fetches the server's time zone through the xtream client's suspend serverInfo and completes with
 * the ZoneId it yields. invoke builds a fresh instance via create and drives it once. The first
 * call either returns the ZoneId at once or suspends. A later resumption hands back the value it
 * was resumed with.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.taldeno.gameday

import java.time.ZoneId
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function1

/**
 * Asks the xtream server for its zone and completes with the ZoneId it returns.
 */
internal class ServerZoneFetch(private val model: AppViewModel, completion: Continuation<Any?>?) : SuspendLambda(1, completion), Function1<Continuation<ZoneId>, Any?> {
    /**
     * 0 until serverInfo has been started, then 1.
     */
    private var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        val value = result.getOrThrow()
        // A resumption carries the server's answer; the first run asks for it.
        if (label != 0) return value
        label = 1
        // Returns serverInfo's ZoneId directly, or COROUTINE_SUSPENDED if it has to wait.
        return (model.xtream::serverInfo).startCoroutineUninterceptedOrReturn(this)
    }
    override fun create(completion: Continuation<*>): Continuation<kotlin.Unit> = ServerZoneFetch(model, completion as Continuation<Any?>?) as Continuation<kotlin.Unit>
    override fun invoke(completion: Continuation<ZoneId>): Any? = (create(completion) as ServerZoneFetch).invokeSuspend(Result.success(Unit))
}
