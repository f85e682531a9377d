package com.taldeno.gameday.data

/**
 * Everything the live tab shows: the category-name map and the channel rows.
 *
 * [rows] is the unfiltered catalogue; [channels] leaves out the separator rows
 * (see [SportsChannels]).
 */
class LiveList(
    val categories: Map<String, String>,
    val rows: List<LiveChannel>,
) {
    /**
     * Computed once on first use; rows is never re-filtered afterwards.
     */
    val channels: List<LiveChannel> by lazy { rows.filterNot { SportsChannels.isSeparator(it.name) } }
}
