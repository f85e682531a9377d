/*
 * Click handler for one episode row. It picks a start position from the saved progress and passes
 * that position, with everything it captured, to showDetailsScreenPlay.
 */
package com.taldeno.gameday.ui

import android.content.Context

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.Episode
import com.taldeno.gameday.data.SeriesDetails
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.tracks.translate.MtLanguage

/**
 * Plays one episode from its saved watch position. For example, an entry at 125000 ms that is not
 * finished or up next resumes at 125000, while a missing entry starts at 0.
 */
internal class EpisodeRowPlay(
    private val ep: Episode,
    private val progress: WatchEntry?,
    private val s: SeriesDetails,
    private val context: Context,
    private val model: VodModel,
    private val item: VodItem,
    private val viewer: MtLanguage?,
    private val onRelocated: Function1<VodItem, Unit>,
    private val onPlay: Function1<VodPlay, Unit>,
    private val translateInto: String?,
) : Function0<Unit> {

    /**
     * For example, an entry at 125000 ms flagged upNext plays from 0, not from 125000.
     */
    override fun invoke() {
        // Finished or up-next entries start from the beginning.
        val positionMs = if (progress == null || progress.finished || progress.upNext) 0L else progress.positionMs
        // viewer and translateInto pass through unchanged, and the start position is the only
        // value worked out here.
        showDetailsScreenPlay(s, context, model, item, viewer, onRelocated, onPlay, translateInto, ep, positionMs)
    }
}
