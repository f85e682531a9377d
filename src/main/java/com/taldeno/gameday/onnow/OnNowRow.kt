package com.taldeno.gameday.onnow

import com.taldeno.gameday.data.Programme
import com.taldeno.gameday.lineup.TvChannel

class OnNowRow(
    val entry: TvChannel,
    val name: String,
    val section: OnNowSection,
    /** The channel's id in the guide, if it has one. */
    val guideId: String?,
    val now: Programme?,
    /** The programme after [now]. */
    val next: Programme?,
    val live: Boolean,       // a game on it is in progress
    val game: String?,       // the game's matchup, if any
) {
    // The key is the channel's, not the programme's.
    val key: String
        get() = entry.key

    /** The row relabelled to [s]; this row itself when it is already there. */
    fun inSection(s: OnNowSection): OnNowRow =
        if (s == section) this else OnNowRow(entry, name, s, guideId, now, next, live, game)

    override fun toString(): String = "$key ${now?.title}"
}
