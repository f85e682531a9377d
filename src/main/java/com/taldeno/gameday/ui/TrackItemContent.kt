/*
 * Renders one audio-track row of a lazy list as a sheet option, labelled from soundLabels at the
 * same index, with clicks routed to onAudio through a remembered AudioTrackClick. The shared first
 * requester is attached only while neither listed nor toSwitch is set, so the caller can request
 * initial focus on that row.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.taldeno.gameday.tracks.TrackInfo

private class TrackItemContent(
    private val items: List<TrackInfo>,
    private val listed: Boolean,
    private val toSwitch: Boolean,
    private val sounds: List<TrackInfo>,
    private val soundLabels: List<String>,
    private val first: FocusRequester,
    private val onAudio: (TrackInfo) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // items and soundLabels are read at the same index, so soundLabels must be at least as
        // long as items.
        val info = items[i]
        SheetOption(
            label = soundLabels[i],
            selected = info.selected,
            enabled = true,
            // Initial focus goes to the selected track, or to the first one when none is selected.
            modifier = if (!listed && !toSwitch && (info.selected || (i == 0 && sounds.none { it.selected }))) {
                Modifier.focusRequester(first)
            } else {
                Modifier
            },
            onClick = remember(onAudio, info) { AudioTrackClick(onAudio, info) },
        )
    }
}
