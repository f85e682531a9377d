/*
 * Draws the lazy-list row for the extra at the given index: a SheetOption from its label,
 * selection and pick callback, plus a dimmed note when present. Change flags for scope and index
 * decide whether the body can be skipped, and the click handler is kept in the composer's
 * remembered slot.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/** One extra option of the tracks sheet, with its optional note below. */
class ExtraSheetItem(
    private val items: List<SheetExtra>,
    private val toSwitch: Boolean,
    private val first: FocusRequester,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller leaves these two bits at 0, they come from composer.changed(scope):
        // 0b0100 if it changed, 0b0010 if it is the same; the next line does the same for index in
        // bits 4 and 5.
        if (changed and 0b0110 == 0) {dirty = changed or if (composer.changed(scope)) 0b0100 else 0b0010}
        if (changed and 0b00110000 == 0) {dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000}
        // Example: with changed = 0 and nothing changed, dirty is 0b00010010, so the masked value
        // is not 0b10010010 and the body runs.
        if (dirty and 0b10010011 != 0b10010010 || !composer.skipping) {
            if (isTraceInProgress()) {traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")}
            // index must lie within items.
            val extra = items[index]
            composer.startReplaceGroup(2111649146)
            // Initial focus goes to the selected extra, and only while no switch is pending.
            val modifier = if (extra.selected && !toSwitch) {Modifier.focusRequester(first)} else {Modifier}
            composer.startReplaceGroup(-1317349482)
            val extraChanged = composer.changed(extra)
            var onClick = composer.rememberedValue()
            // The SheetExtraPick is rebuilt only when extra changed or nothing is stored yet, so
            // the same handler survives other recompositions.
            if (extraChanged || onClick == Composer.Empty) {
                onClick = SheetExtraPick(extra)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            // The option is enabled only when the extra has an onPick callback.
            SheetOption(
                extra.label,
                extra.selected,
                extra.onPick != null,
                modifier = modifier,
                onHold = extra.onHold,
                onClick = onClick as () -> Unit,
            )
            val note = extra.note
            composer.startReplaceGroup(-1317347268)
            if (note != null) {
                Text(
                    note,
                    Modifier.padding(top = 4.dp),
                    color = Palette.dim,
                    fontSize = 12.sp,
                )
            }
            composer.endReplaceGroup()
            // Ends the outer group opened before the modifier, after the inner note group; the
            // start and end calls must stay paired in this order.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {traceEventEnd()}
        } else {
            composer.skipToGroupEnd()
        }
    }
}
