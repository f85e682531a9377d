package com.taldeno.gameday.home

/**
 * Two titles under a door, and the little word that says why they're there.
 */
data class DoorHint(
    val lead: String,
    val first: String,
    val second: String,
    /** Whether the door carries the live signal. */
    val live: Boolean = false,
)
