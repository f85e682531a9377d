/*
 * Draws one lazy-grid cell for a VodItem poster. The grid calls invoke with the cell's scope and
 * index. Flags from the caller, or composer.changed checks where those flags are zero, decide
 * whether the cell is skipped. Otherwise the item at that index goes to VodGridScreenPoster with
 * all the captured screen state.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester
import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.tracks.translate.MtLanguage

class VodGridItemPoster5(
    private val items: List<VodItem>,
    private val target: VodItem,
    private val first: FocusRequester,
    private val nav: VodNav,
    private val category: VodCategory,
    private val viewer: MtLanguage,
    private val model: VodModel,
    private val onOpen: (VodItem) -> Unit,
    private val catalog: VodCatalog,
    private val menu: MutableState<VodItem>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
        // Change flags: two bits for the scope, two for the index.
        var dirty: Int
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        } else {
            dirty = changed
        }
        // The index bits are filled in only if the caller left bits 0x30 clear, recording 32 for a
        // changed index and 16 for an unchanged one.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // With both bits unchanged and changed 0, dirty is 18, which does not match 146, so the
        // cell runs. A caller value including 128 (and not 1) lets it skip.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Tracing starts only while a trace is in progress, and it is ended under the same
            // check.
            if (isTraceInProgress()) {
                traceEventStart(
                    699646206, dirty, -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)",
                )
            }
            val item = items[index]
            // This group must be closed by the endReplaceGroup that follows.
            composer.startReplaceGroup(-1107606956)
            VodGridScreenPoster(target, first, nav, category, viewer, model, onOpen, catalog, menu, item, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
