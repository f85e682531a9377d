package com.taldeno.gameday.hopper

import kotlinx.serialization.Serializable

/** A named hopper loadout. */
@Serializable
data class HopperSet(
    val name: String,
    val slots: List<SetSlot>,
    /** Capture time, 0 by default. */
    val savedAt: Long = 0L,
)
