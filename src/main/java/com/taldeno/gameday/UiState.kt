/*
 * Holds one immutable picture of the UI state: game rows, load flags, league order and filters,
 * favorites, spoiler mode and optional status messages, replaced through data-class copy rather
 * than mutated.
 */
package com.taldeno.gameday

import com.taldeno.gameday.match.League
import java.time.Instant

/**
 * Defaults give the state before anything loads: no rows, both loaded flags false, zero timestamps
 * and no messages.
 */
data class UiState(
    val rows: List<GameRow> = emptyList(),
    val channelsLoaded: Boolean = false,
    val gamesLoaded: Boolean = false,
    val channelCount: Int = 0,
    val channelsUpdatedAt: Long = 0L,
    val updatedAt: Instant? = null,
    val leagues: List<League> = League.DEFAULT_ORDER,
    val hidden: Set<League> = emptySet(),
    val favorites: Set<String> = emptySet(),
    val spoilers: Spoilers = Spoilers.SHOW,
    val onboarded: Boolean = true,
    val newSports: Boolean = false,
    // True when the loaded scores come from a stored snapshot.
    val fromSnapshot: Boolean = false,
    val scoresPaused: String? = null,
    val busy: String? = null,
    val error: String? = null,
)
