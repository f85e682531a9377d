package com.taldeno.gameday

import com.taldeno.gameday.match.League
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The Set passes as given; its JVM signature names java.util.Set, so changing the parameter type
 * breaks the match.
 */
private class SetLeaguesRef(rcv: Any) : FunctionReferenceImpl(1, rcv, AppViewModel::class.java, "setLeagues", "setLeagues(Ljava/util/Set;)V", 0), (Set<League>) -> Unit {
    override fun invoke(leagues: Set<League>) = (receiver as AppViewModel).setLeagues(leagues)
}
