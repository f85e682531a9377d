package com.taldeno.gameday

import com.taldeno.gameday.lineup.Lineup

/**
 * Immutable snapshot published through the model's state flow; changes go through copy so
 * collectors see whole updates.
 */
data class LiveTvState(
    val loaded: Boolean = false,
    val countries: List<Country> = emptyList(),
    // country code -> ordered list of groups (see Rail.countryGroups)
    val countryGroups: Map<String, List<String>> = emptyMap(),
    val chosen: List<String> = emptyList(),
    val groups: List<LiveGroup> = emptyList(),
    val hiddenGroups: Set<String> = emptySet(),
    // ids of channels the user starred
    val favorites: List<Long> = emptyList(),
    // recently-opened channel ids
    val recents: List<Long> = emptyList(),
    // The typed lineup; null until first built.
    val lineup: Lineup? = null,
    val market: String? = null,
    val tvSetupDone: Boolean = false,
    val fallback: Boolean = false,
    val providerGroups: List<LiveGroup> = emptyList(),
    val groupsOnly: Boolean = false,
    // user-hidden channel ids
    val hiddenChannels: Set<Long> = emptySet(),
)
