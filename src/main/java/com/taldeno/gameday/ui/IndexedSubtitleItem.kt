/*
 * Draws the lazy-list row for the subtitle track at the given index, labelled from subLabels at
 * that same index. The row is shown as selected only while no extra is on, and it takes initial
 * focus when its track equals subOn and no switch is pending. Clicking calls onText with the track
 * through a remembered SubtitlePickAction.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.taldeno.gameday.tracks.TrackInfo

/** One subtitle track option of the tracks sheet. */
class IndexedSubtitleItem(
    private val items: List<TrackInfo>,
    private val subLabels: List<String>,
    private val extraOn: Boolean,
    private val subOn: TrackInfo?,
    private val toSwitch: Boolean,
    private val first: FocusRequester,
    private val onText: (TrackInfo?) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        var dirty = changed
        if (changed and 0b0110 == 0) {dirty = changed or if (composer.changed(scope)) 0b0100 else 0b0010}
        if (changed and 0b00110000 == 0) {dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000}
        // The body is skipped only when the masked flags equal 0b10010010 and the composer is
        // skipping; otherwise it runs in full.
        if (dirty and 0b10010011 != 0b10010010 || !composer.skipping) {
            if (isTraceInProgress()) {traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")}
            val t = items[index]
            composer.startReplaceGroup(2111365558)
            // subLabels must be at least as long as items, because it is read at the same index.
            val label = subLabels[index]
            // An active extra overrides the track's own selected flag, so no track row shows as
            // selected.
            val selected = t.selected && !extraOn
            // This uses equality with subOn, so a track equal to subOn gets the focus requester
            // even if it is a different instance.
            val modifier = if (t == subOn && !toSwitch) {Modifier.focusRequester(first)} else {Modifier}
            composer.startReplaceGroup(-1317359671)
            // The non-short-circuit or ensures both changed checks run on every pass, so the
            // remembered slots read stay in step.
            val keysChanged = composer.changed(onText) or composer.changed(t)
            var onClick = composer.rememberedValue()
            if (keysChanged || onClick == Composer.Empty) {
                onClick = SubtitlePickAction(onText, t)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            // Track rows are always enabled.
            SheetOption(
                label,
                selected,
                true,
                modifier = modifier,
                onClick = onClick as () -> Unit,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {traceEventEnd()}
        } else {
            composer.skipToGroupEnd()
        }
    }
}
