package com.taldeno.gameday.home

import com.taldeno.gameday.GameRow
import com.taldeno.gameday.GameView
import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.walls.Reminders
import com.taldeno.gameday.walls.WallKind
import com.taldeno.gameday.walls.WallPlan
import java.time.Instant
import java.time.ZoneId

/**
 * One snapshot of the inputs the home screen is built from.
 */
data class HomeWorld(
    val now: Instant,
    val zone: ZoneId,
    val rows: List<GameRow> = emptyList(),
    val hasSports: Boolean = false,
    val recentGames: List<String> = emptyList(),
    val plans: List<WallPlan> = emptyList(),
    val openable: Map<WallKind, GameView> = emptyMap(),
    val reminders: Reminders = Reminders(),
    val movies: List<WatchEntry> = emptyList(),
    val shows: List<WatchEntry> = emptyList(),
    val lastChannel: LiveChannel? = null,
    val channel: (Long) -> LiveChannel? = { null },
    val vod: VodSummary = VodSummary(),
    val log: WatchLog = WatchLog(emptyList()),
    val notNow: Set<String> = emptySet(),
    val notInterested: Set<String> = emptySet(),
)
