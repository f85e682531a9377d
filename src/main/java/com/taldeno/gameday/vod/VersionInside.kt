package com.taldeno.gameday.vod

import com.taldeno.gameday.data.Episode
import com.taldeno.gameday.data.VodCopy
import kotlinx.coroutines.flow.StateFlow

/**
 * Track summary lines for a copy, answered from [probes]. A null line
 * means the copy's tracks have not been read.
 */
class VersionInside(
    private val probes: VersionProbes,
    /** Null when the lines are not for a specific episode. */
    private val season: Int?,
    private val number: Int?,
) {
    /**
     * A null episode gives null season and number, asking for lines not tied to an episode.
     */
    constructor(probes: VersionProbes, episode: Episode?) : this(
        probes,
        episode?.season,
        episode?.number,
    )

    /**
     * Read on each access from probes, so it follows later changes there instead of keeping the
     * first value.
     */
    val version get() = probes.version

    /** Track summary in at most [max] chars; null = not yet read. */
    fun line(copy: VodCopy, max: Int = 64): String? =
        probes.tracksOf(copy, season, number)?.let { TrackSummary.line(it, max) }

    /** Subtitle tracks only, in at most [max] chars; null = not yet read. */
    fun subtitles(copy: VodCopy, max: Int = 30): String? =
        probes.tracksOf(copy, season, number)?.let { TrackSummary.subtitlesLine(it, max) }
}
