/*
 * Bundles fixed data (game rows, the now-playing feed, the shown wall name) with lookup functions
 * into one value. Every parameter has a default, so callers pass only what they have; defaults
 * give empty lists, null or false.
 */
package com.taldeno.gameday.remote

import com.taldeno.gameday.GameRow
import com.taldeno.gameday.GameView
import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.walls.Wall

/**
 * The lookups are functions, so their results are produced each time they are invoked, not fixed
 * at construction. In contrast, rows, playing and wallShown hold the values given when the object
 * is built.
 */
class PhoneWorld(
    val rows: List<GameRow> = emptyList(), val hideScore: (GameView) -> Boolean = { false },
    val wall: (GameView) -> Wall? = { null },
    val playing: NowPlaying? = null, val wallShown: String? = null,
    val favourites: () -> List<LiveChannel> = { emptyList() },
    val recents: () -> List<LiveChannel> = { emptyList() },
    val searchChannels: (String) -> List<LiveChannel> = { emptyList() },
    val channel: (Long) -> LiveChannel? = { null },
    val nowOn: (Long) -> String? = { null },
    val continueWatching: () -> List<WatchEntry> = { emptyList() },
    val searchVod: (String) -> List<VodItem>? = { null },
    val comingUp: () -> List<ComingWall> = { emptyList() },
)
