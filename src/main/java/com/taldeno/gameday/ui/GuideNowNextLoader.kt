package com.taldeno.gameday.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.taldeno.gameday.LiveTvModel
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.Programme

/**
 * Fetches one channel's now/next into the guide, then always drops the channel from the set of
 * channels being asked for.
 */
class GuideNowNextLoader(
    val guide: SnapshotStateMap<Long, List<Programme>>,
    val channel: LiveChannel,
    val model: LiveTvModel,
    val asking: MutableSet<Long>,
) {

    suspend operator fun invoke() {
        try {
            // If nowNext throws, the guide keeps its old entry for this channel.
            guide[channel.id] = model.nowNext(channel.id)
        } finally {
            // Runs on success, failure or cancellation, so the channel can always be asked for
            // again.
            asking.remove(channel.id)
        }
    }
}
