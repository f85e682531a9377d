package com.taldeno.gameday

import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.lineup.Lineup
import com.taldeno.gameday.lineup.Rail

// Ranks at most 600 hits against the lineup and keeps the first 150 rows; the flag tells
// whether either limit cut anything off.
internal class SearchFoundTask(
    private val hits: List<LiveChannel>,
    private val lineup: Lineup,
) {
    fun execute(): com.taldeno.gameday.ChannelSearch {
        // Only the first 600 hits are ranked to bound the work.
        val ranked = Rail.search(hits.take(600), lineup)
        return ChannelSearch(
            ranked.take(150),
            hits.size > 600 || ranked.size > 150,
        )
    }
}
