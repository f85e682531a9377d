/*
 * Runs AppViewModel.buildRows as a suspend lambda that takes a CoroutineScope and returns the game
 * rows. invoke makes a fresh copy through create and runs invokeSuspend on it at once. That call
 * filters both game lists by off and passes them, with the captured matching, favourites, order
 * and sunday list, to buildRows. Nothing here suspends, so the rows come back within the same
 * call.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.taldeno.gameday

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.League
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the game rows off the caller's coroutine. Leagues in off are dropped from both games and
 * model.fetched before matching.
 */
internal class BuildRows(private val model: AppViewModel, private val games: List<Game>, private val matching: AppViewModel.Matching, private val favs: Set<String>, private val order: List<League>, private val sunday: List<Game>, private val off: Set<League>, completion: Continuation<Any?>?) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<List<GameRow>>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // getOrThrow rethrows a failure passed in, so buildRows never runs on an error result.
        result.getOrThrow()
        // Filtering happens here, so buildRows never sees a switched-off league. An empty off set
        // keeps every game.
        return model.buildRows(games.filterNot { off.contains(it.league) }, matching, favs, order, model.confirmedUk, sunday, model.fetched.filterNot { off.contains(it.league) })
    }
    /**
     * The copy gets the same captured arguments, so repeated starts see identical inputs.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<kotlin.Unit> = BuildRows(model, games, matching, favs, order, sunday, off, completion as Continuation<Any?>?) as Continuation<kotlin.Unit>
    /**
     * The scope passed in only reaches create, which does not keep it.
     */
    override fun invoke(scope: CoroutineScope, continuation: Continuation<List<GameRow>>): Any? = (create(scope, continuation) as BuildRows).invokeSuspend(Result.success(Unit))
}
