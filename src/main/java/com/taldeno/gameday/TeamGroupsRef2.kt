package com.taldeno.gameday

import com.taldeno.gameday.match.League
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same target and signature as TeamGroupsRef; equality of references depends on the receiver, name
 * and signature matching.
 */
private class TeamGroupsRef2(rcv: Any) : FunctionReferenceImpl(2, rcv, AppViewModel::class.java, "teamGroups", "teamGroups(Ljava/util/List;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), suspend (List<League>) -> List<TeamGroup> {
    override suspend fun invoke(leagues: List<League>) = (receiver as AppViewModel).teamGroups(leagues)
}
