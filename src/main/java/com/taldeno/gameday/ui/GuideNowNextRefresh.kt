/*
 * Loads one channel's now/next programmes from the model and stores them in the shared guide map
 * under that channel's id, replacing any earlier list.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.taldeno.gameday.LiveTvModel
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.Programme

/**
 * Fetches one channel's now/next into the guide.
 */
class GuideNowNextRefresh(
    val guide: SnapshotStateMap<Long, List<Programme>>,
    val channel: LiveChannel,
    private val model: LiveTvModel,
) {

    suspend operator fun invoke() {
        guide[channel.id] = model.nowNext(channel.id)
    }
}
