package com.taldeno.gameday

import com.taldeno.gameday.data.Episode
import com.taldeno.gameday.data.VodItem

/**
 * What the "copy from start" sheet needs to know: which VOD item and URL are being copied, and the
 * file extension.
 */
data class CopyStart(
    val item: VodItem,
    val url: String,
    val ext: String,
    val startMs: Long,
    val durationMs: Long,
    /** The episode being played, for series. */
    val episode: Episode? = null,
    /** The episodes of the same season. */
    val seasonEpisodes: List<com.taldeno.gameday.data.Episode> = emptyList(),
)
