package com.taldeno.gameday.remote

import com.taldeno.gameday.GameView
import com.taldeno.gameday.data.LiveChannel

// The data the hopper layout reads, grouped into one value
class HopperWorld(
    val games: Map<String, GameView> = emptyMap(),
    val gamesLoaded: Boolean = false,
    val channel: (Long) -> LiveChannel? = { null },
    val nowOn: (Long) -> String? = { null },
    val hideScore: (GameView) -> Boolean = { false },
    val favoriteChannels: List<LiveChannel> = emptyList(),
    // What is on screen now
    val playing: NowPlaying? = null,
)
