package com.taldeno.gameday.sports.f1

/** What kind of feed an entry is. */
enum class FeedKind {
    /** A broadcast programme. */
    BROADCAST,

    /** Timing and other numbers beside the pictures. */
    DATA,

    /** The cars' positions around the circuit. */
    TRACKER,

    /** The pit lane as its own feed. */
    PITLANE,

    /** Team radio. */
    RADIO,

    /** A driver-to-driver battle feed. */
    BATTLE,

    /** A camera mounted on a car. */
    ONBOARD,
}
