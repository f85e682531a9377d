/*
 * Loads the sports channels saved in the application's filesDir, read through the given naming
 * profile, as a suspend lambda body. invoke makes a fresh copy through create and runs
 * invokeSuspend on it directly, which returns the list from SportsChannels.fromSaved. Nothing here
 * suspends, so the file read happens on whatever thread calls invoke.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.taldeno.gameday

import android.app.Application
import com.taldeno.gameday.data.SportsChannels
import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.naming.NamingProfile
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * Loads channels saved in the app's files directory, read through the given naming profile, as a
 * coroutine body.
 */
internal class ReadSavedChannels(private val model: AppViewModel, private val profile: NamingProfile, completion: Continuation<Any?>?) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<List<Channel>>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // A failed resumption is rethrown before the files are touched.
        result.getOrThrow()
        // Reads from filesDir, so the list reflects whatever was last saved there.
        return SportsChannels.fromSaved(model.getApplication<Application>().filesDir, profile)
    }
    override fun create(value: Any?, completion: Continuation<*>): Continuation<kotlin.Unit> = ReadSavedChannels(model, profile, completion as Continuation<Any?>?) as Continuation<kotlin.Unit>
    /**
     * The scope argument only reaches create and is never stored.
     */
    override fun invoke(scope: CoroutineScope, continuation: Continuation<List<Channel>>): Any? = (create(scope, continuation) as ReadSavedChannels).invokeSuspend(Result.success(Unit))
}
