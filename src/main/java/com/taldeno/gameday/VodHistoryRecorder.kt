/*
 * Builds a coroutine effect body that, when run, reads the current VOD play and marks its title
 * played in HomeMemory. The key differs for series and other kinds.
 */
package com.taldeno.gameday

import androidx.compose.runtime.MutableState
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.home.HomeMemory
import com.taldeno.gameday.home.WatchLog
import com.taldeno.gameday.ui.VodPlay
import kotlinx.coroutines.CoroutineScope

/**
 * The value is read when the effect runs, not when the body is built.
 */
private fun currentVodPlay(vodPlay: MutableState<VodPlay?>): VodPlay? = vodPlay.value

/** Effect body that records the title being played in the watch history. */
internal fun recordVodPlay(vodPlay: MutableState<VodPlay?>): suspend CoroutineScope.() -> Unit = {
    currentVodPlay(vodPlay)?.let { play ->
        HomeMemory.played(WatchLog.titleKey(play.item.kind == VodKind.SERIES, play.item.id))
    }
}
