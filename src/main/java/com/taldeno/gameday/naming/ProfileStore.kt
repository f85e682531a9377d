package com.taldeno.gameday.naming

import kotlinx.serialization.Serializable

// The debounce.  Weight a name you already trust above one trying its luck: a
// detected identity is adopted only when it is seen again at least half an hour
// later, or when there is no active one yet.
object ProfileStore {

    const val MIN_APART_MS = 30L * 60_000L

    @Serializable
    data class Pending(val signature: String, val at: Long)

    data class State(val active: NamingProfile?, val pending: Pending?)

    fun next(state: State, detected: NamingProfile, at: Long): State {
        /**
         * With no active profile, the first detection is adopted without waiting.
         */
        val active = state.active ?: return State(detected, null)
        /**
         * Seeing the active profile again discards any pending challenger.
         */
        if (detected.signature == active.signature && detected.kind == active.kind)
            return State(active, null)
        val pending = state.pending
        /**
         * Pending matches on signature alone, not on kind.
         */
        if (pending != null && pending.signature == detected.signature) {
            // If it reappears too soon, the first sighting's time is kept, so the wait counts from
            // then.
            return if (at - pending.at >= MIN_APART_MS) State(detected, null) else state
        }
        /**
         * Any other detection replaces the pending one and restarts the clock.
         */
        return State(active, Pending(detected.signature, at))
    }
}
