/*
 * Saves a channel list to model.cacheFile as a suspend lambda body and reports the outcome as a
 * Result rather than throwing. invoke makes a copy through create, which keeps the scope in
 * receiverScope, and runs invokeSuspend on it directly. The write in ChannelCache.saveKeepingDate
 * happens on whatever thread runs the body. Any Throwable becomes Result.failure, so callers must
 * inspect the returned Result to learn whether the save worked.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.taldeno.gameday

import com.taldeno.gameday.data.ChannelCache
import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.naming.NamingProfile
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * Writes the channel list to the cache file together with the naming profile's signature, turning
 * any error into a Result.
 */
internal class SaveChannels(private val model: AppViewModel, private val list: List<Channel>, private val profile: NamingProfile, completion: Continuation<Any?>?) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Result<Unit>>, Any?> {
    /**
     * Set only by create; invokeSuspend never reads it.
     */
    private var receiverScope: Any? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // A failed incoming result is thrown here, outside the try, so it is not turned into a
        // Result.
        result.getOrThrow()
        return try {
            // The profile signature is stored with the list, so a later read can tell which naming
            // profile the cache was built with.
            ChannelCache.saveKeepingDate(model.cacheFile, list, profile.signature)
            Result.success(Unit)
        } catch (t: Throwable) {
            // A caught Throwable is returned as failure rather than thrown, so a write error does
            // not cancel the surrounding scope.
            Result.failure(t)
        }
    }
    override fun create(value: Any?, completion: Continuation<*>): Continuation<kotlin.Unit> {
        val copy = SaveChannels(model, list, profile, completion as Continuation<Any?>?)
        // Holds on to the scope the lambda was started in.
        copy.receiverScope = value
        return copy as Continuation<kotlin.Unit>
    }
    override fun invoke(scope: CoroutineScope, continuation: Continuation<Result<Unit>>): Any? = (create(scope, continuation) as SaveChannels).invokeSuspend(Result.success(Unit))
}
