package com.taldeno.gameday

import com.taldeno.gameday.match.League
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Suspending reference: arity 2 counts the Continuation, so the list is the only visible argument.
 */
private class TeamGroupsRef(rcv: Any) : FunctionReferenceImpl(2, rcv, AppViewModel::class.java, "teamGroups", "teamGroups(Ljava/util/List;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), suspend (List<League>) -> List<TeamGroup> {
    override suspend fun invoke(leagues: List<League>) = (receiver as AppViewModel).teamGroups(leagues)
}
