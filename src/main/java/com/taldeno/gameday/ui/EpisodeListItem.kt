/*
 * Renders one episode row of a lazy episode list. The invoke operator looks up the episode at the
 * given index and derives its progress, finished flag and track check from the shared watch state.
 * It passes these to EpisodeRow with callbacks. Focus and menu choices go back out through the
 * shared mutable states, and play either reports a relocated part or drives the model to pick a
 * track.
 */
package com.taldeno.gameday.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.Episode
import com.taldeno.gameday.data.SeriesDetails
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.tracks.TrackPrefs
import com.taldeno.gameday.tracks.translate.MtLanguage
import com.taldeno.gameday.vod.ContinueRules
import com.taldeno.gameday.vod.TitleCheck

/** One episode row in the episode list. */
internal class EpisodeListItem(
    private val items: List<Episode>,
    private val viewer: MtLanguage?,
    private val shown: VodItem,
    private val series: SeriesDetails,
    private val listTarget: ShowTarget,
    private val target: Episode?,
    private val model: VodModel,
    private val item: VodItem,
    private val all: List<WatchEntry>,
    private val context: Context,
    private val translateInto: String?,
    private val onRelocated: (String) -> Unit,
    private val onPlay: (playCapable: Boolean) -> Unit,
    private val state: State<WatchState>,
    private val probes: State<Int>,
    private val catalogs: State<Map<String, List<TrackOption>>>,
    private val trackPrefs: TrackPrefs,
    private val checkingEps: MutableState<Set<Long>>,
    private val reading: State<String?>,
    private val focusedEp: MutableState<Long?>,
    private val menuFrom: MutableState<Long?>,
    private val menu: MutableState<Menu?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list, so it must lie within items.
        val ep = items[index]
        // Progress entries are keyed as "e:" plus the episode id, and a missing entry leaves
        // progress null.
        val progress = state.value.progress.find { entry -> entry.key == "e:${ep.id}" }
        // The check is rebuilt only when probes, catalogs, the episode id or the viewer language
        // changes, and other recompositions reuse the cached one.
        val track: TitleCheck =
            remember(probes.value, catalogs.value, ep.id, viewer) {
                showDetailsCheckOf(viewer, model, item, trackPrefs, ep)
            }
        // Either source marks the episode finished: a finished progress entry, or its key in the
        // watched set even with no progress.
        val finished =
            progress?.finished == true ||
                ContinueRules.episodeKey(ep.id) in state.value.watched
        // An id in checkingEps shows as checking only while reading is non-null.
        val checking = ep.id in checkingEps.value && reading.value != null
        // Without a viewer language there is no translate display.
        val display = viewer?.let { EpisodeTranslate(it, track, checking, translateInto != null) }
        // The art falls back from the shown item's backdrop to the series backdrop, then to the
        // shown poster.
        EpisodeRow(
            ep = ep,
            progress = progress,
            artUrl = shown.backdrop ?: series.backdrop ?: shown.poster,
            refs = holding(Modifier, listTarget, ep == target).onFocusChanged { st ->
                if (st.hasFocus) {
                    // Only gaining focus is recorded, so losing it keeps the last focused id.
                    focusedEp.value = ep.id
                }
            },
            display = display,
            finished = finished,
            onMenu = {
                menuFrom.value = ep.id
                menu.value = Menu.EPISODE
            },
            onPlay = ep@{
                // A relocated part is reported instead of played.
                if (viewer != null && relocated(ep.label)) {
                    val msg = Strings.Show("check.relocated_part")
                    model.status.value = StatusMsg(context, Strings.Show("check.relocated", series.title), msg)
                    onRelocated(msg)
                    // Returning here skips the reset, the filter reset and the track pick below.
                    return@ep
                }
                // Unfinished progress resumes, anything else starts over.
                val startAt = progress?.takeUnless { it.finished }?.position ?: 0L
                // Finished progress at 1200 gives startAt 0, so the episode is reset first, while
                // unfinished progress at 1200 resumes there with no reset.
                if (startAt <= 0L) model.resetEpisode(item, ep)
                // The filters go back to their defaults before each pick.
                model.filters.value = FilterPick()
                // Translation is requested only when both a viewer language and translateInto are
                // set; otherwise translate is null.
                model.pickTrack(
                    item,
                    ep,
                    startAt,
                    translate = TranslateMode.REQUEST.takeIf { viewer != null && translateInto != null },
                )
                // The flag passed on is whether a viewer language is set, not whether a track was
                // found.
                onPlay(viewer != null)
            },
        )
    }
}
