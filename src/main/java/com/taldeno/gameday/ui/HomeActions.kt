package com.taldeno.gameday.ui

import com.taldeno.gameday.GameView
import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.home.Door
import com.taldeno.gameday.home.HowTo
import com.taldeno.gameday.walls.WallDate
import com.taldeno.gameday.walls.WallKind

/** The callbacks the home screen hands to its rows. The last three default to doing nothing. */
internal class HomeActions(
    val playGame: (GameView) -> Unit,
    val openWall: (GameView) -> Unit,
    val wallPage: (WallKind) -> Unit,
    val resume: (WatchEntry) -> Unit,
    val openTitle: (VodItem) -> Unit,
    val playChannel: (List<LiveChannel>, Int) -> Unit,
    val door: (Door) -> Unit,
    val remind: (WallDate, Boolean) -> Unit,
    val guide: (HowTo, Boolean) -> Unit,
    val allGuides: () -> Unit,
    val notNow: (reason: String) -> Unit,
    val seeAllWatchIn: () -> Unit,
    val removeContinue: (WatchEntry) -> Unit = {},
    val markWatched: (WatchEntry) -> Unit = {},
    val notInterested: (VodItem) -> Unit = {},
)
