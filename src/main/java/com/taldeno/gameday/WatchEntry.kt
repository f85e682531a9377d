/*
 * Describes one resume point for a film or an episode, serializable through kotlinx.serialization.
 * Its progress figures are derived from positionMs and durationMs on every read.
 */
package com.taldeno.gameday

import com.taldeno.gameday.data.VodItem
import kotlinx.serialization.Serializable

/**
 * One saved playback place: a film ("m:<id>") or an episode ("e:<id>") of [item], stored bare.
 * [upNext] marks a queued next episode that has not been started.
 */
@Serializable
data class WatchEntry(
    val key: String,
    val item: VodItem,
    val episodeId: Long? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val episodeTitle: String? = null,
    val ext: String? = null,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val updatedAt: Long = 0,
    val upNext: Boolean = false,
) {
    /** Share of the length watched, 0..1; 0 when the length is unknown. */
    val fraction: Float get() = if (durationMs <= 0) 0f else (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)

    /** Watched to the end, or within the last 5% of it. */
    val finished: Boolean get() = durationMs > 0 && fraction >= FINISHED

    /**
     * Whole minutes, rounded down: 5,399,000 ms gives 89.
     */
    val durationMins: Int get() = (durationMs / 60_000).toInt()

    /**
     * Truncated, so a fraction of 0.999 shows as 99; only a clamped 1.0 shows 100.
     */
    val percent: Int get() = (fraction * 100).toInt()

    /**
     * Adds season and episode only when both are set, e.g. "Title · S2:E5".
     */
    fun displayTitle(): String =
        if (season != null && episode != null) "${item.title} · S$season:E$episode" else item.title
}

private const val FINISHED = 0.95f
