package com.taldeno.gameday.home

import java.time.Instant
import java.time.ZoneId

/**
 * Everything the hero needs to decide. The caller supplies the clock and the
 * time zone, so nothing here reads a clock itself.
 */
data class HeroInputs(
    val now: Instant,
    val zone: ZoneId,
    val hasSports: Boolean,
    val followed: List<HeroGame> = emptyList(),
    val liveWalls: List<HeroWall> = emptyList(),
    val reminders: List<HeroReminder> = emptyList(),
    val partWatched: List<HeroTitle> = emptyList(),
    val plays: List<WatchLog.Play> = emptyList(),
    val newEpisodes: List<HeroNew> = emptyList(),
    val newFilms: List<HeroNew> = emptyList(),
    val notNow: Set<String> = emptySet(),
)
