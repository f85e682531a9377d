package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.tracks.translate.MtLanguage

/**
 * Grid content builder that captures the screen's state so the lazy grid can rebuild its sections;
 * all work is forwarded to vodGridContent with the scope appended last.
 */
class VodGridContentBuilder(
    private val sections: Pair<List<VodItem>, List<VodItem>>?,
    private val items: List<VodItem>,
    private val viewer: MtLanguage?,
    private val target: VodItem?,
    private val first: FocusRequester,
    private val nav: VodNav,
    private val category: VodCategory,
    private val model: VodModel,
    private val onOpen: (VodItem) -> Unit,
    private val catalog: VodCatalog?,
    private val menu: MutableState<VodHold?>
) : Function1<LazyGridScope, kotlin.Unit> {
  /**
   * Arguments keep the constructor order, then the grid scope; reordering them would pass values
   * to the wrong parameters.
   */
  override fun invoke(scope: LazyGridScope): kotlin.Unit = scope.vodGridContent(sections,
      items, viewer, target, first, nav, category, model, onOpen, catalog, menu)
}
