/*
 * Carries one slot's identity and display details as a serializable value.
 */
package com.taldeno.gameday.hopper

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent from decoded input and then take their defaults.
 */
@Serializable
data class SetSlot(
    val kind: SlotKind,
    val id: String,
    val title: String,
    val league: String? = null,
    val icon: String? = null,
    val teams: List<String> = emptyList(),
)
