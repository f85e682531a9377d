/*
 * Draws the "Off" row for subtitles in the tracks sheet's lazy list. It shows as selected when no
 * subtitle track and no extra are on, and clicking it calls onText with null. The click lambda is
 * kept in the composer's remembered slot and rebuilt only when onText changes.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.taldeno.gameday.tracks.TrackInfo

/** The subtitles "Off" option. */
private class SubtitlesOffOption(
    private val subOn: TrackInfo?,
    private val extraOn: Boolean,
    private val toSwitch: Boolean,
    private val first: FocusRequester,
    private val onText: (TrackInfo?) -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // Skips only when bit 0 of changed is clear, bit 4 is set and the composer is skipping.
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {traceEventStart(-1518932582, changed, -1, "com.taldeno.gameday.ui.TracksSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Subtitles.kt:318)")}
        // Selected only when neither a subtitle track (subOn is null) nor an extra is active.
        val selected = subOn == null && !extraOn
        // Initial focus lands here when neither a subtitle nor an extra is on and no switch is pending.
        val fromHere = subOn == null && !extraOn && !toSwitch
        val modifier = if (fromHere) Modifier.focusRequester(first) else Modifier
        composer.startReplaceGroup(-1317368884)
        val onTextChanged = composer.changed(onText)
        var onClick = composer.rememberedValue()
        if (onTextChanged || onClick == Composer.Empty) {
            // Passing null to onText means that no subtitle track is chosen.
            onClick = { onText(null) }
            composer.updateRememberedValue(onClick)
        }
        composer.endReplaceGroup()
        // The Off option is always enabled.
        SheetOption("Off", selected, true, modifier = modifier, onClick = onClick as () -> Unit)
        if (isTraceInProgress()) {traceEventEnd()}
    }
}
