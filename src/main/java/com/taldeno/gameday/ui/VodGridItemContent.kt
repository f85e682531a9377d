/*
 * Composes one poster cell of the VOD grid for the item at a given index. Before drawing, it works
 * out from the incoming flags whether the scope and index changed. When nothing changed it skips;
 * otherwise it looks up the item and draws its poster with the captured screen state.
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

internal class VodGridItemContent(
    private val items: List<*>,
    private val target: VodItem,
    private val first: FocusRequester,
    private val nav: VodNav,
    private val category: VodCategory,
    private val viewer: MtLanguage,
    private val model: VodModel,
    private val onOpen: (VodItem) -> Unit,
    private val catalog: VodCatalog,
    private val menu: MutableState<VodItem?>
) : Function4<LazyGridItemScope, Int, Composer, Int, kotlin.Unit> {
  override fun invoke(
      p1: LazyGridItemScope,
      p2: Int,
      p3: Composer,
      p4: Int
  ) {
    sourceInformation(p3, "C464@19670L22:LazyGridDsl.kt#7791vq")
    // Mark the scope and index as changed or unchanged for skipping.
    var dirty = if ((p4 and 6) == 0) {
      // The scope is compared only when the caller left the 0x6 bits unset: 4 is set if it
      // changed, 2 if not.
      p4 or (if (p3.changed(p1)) 4 else 2)
    } else {
      p4
    }
    if ((p4 and 0x30) == 0) {
      // The index gets 32 if it changed and 16 if not.
      dirty = dirty or (if (p3.changed(p2)) 32 else 16)
    }
    // Skipping needs 0x80 set as well, and only p4 can supply that bit. With p4 = 0, dirty is at
    // most 0x12, which never equals 146, so the cell always composes.
    if ((dirty and 0x93) == 146 && p3.skipping) {
      p3.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(699646206, dirty, -1,
            "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)")
      }
      // The index must be within items and that entry must be a non-null VodItem, or the cast
      // throws.
      val item = items[p2] as VodItem
      p3.startReplaceGroup(-1106925452)
      // Every poster receives the same captured state plus its own row item, with change flags of
      // 0.
      `VodGridScreen$poster`(target, first, nav, category, viewer, model, onOpen, catalog, menu,
          item, p3, 0)
      p3.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
