package com.taldeno.gameday.catchup

/** Discrete states of the tap-to-refresh region. */
enum class ZoneState {
    /**
     * UNKNOWN is the initial state, before any fetch has started.
     */
    UNKNOWN,   // not yet determined
    FETCHING,  // determination in-flight
    KNOWN,     // determined
    NONE       // no recording / live only
}
