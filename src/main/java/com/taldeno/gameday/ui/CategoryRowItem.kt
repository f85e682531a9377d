/*
 * Shows one category's row of titles in a lazy list. Composing it starts the model's item load for
 * the category. The titles the catalog holds so far go to TitleRow, capped, along with remembered
 * callbacks that keep one instance while their keys are equal.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodTitle

internal class CategoryRowItem(
    private val category: VodCategory,
    private val model: VodModel,
    private val catalog: VodCatalog?,
    private val g: String,
    private val kind: VodKind,
    private val nav: VodNav,
    private val target: String?,
    private val pending: MutableState<HeroPick?>,
    private val onOpen: (VodItem) -> Unit,
    private val onSeeAll: (VodCategory) -> Unit,
    private val tokenFor: (VodTitle) -> String?,
    private val first: FocusRequester,
    private val menu: MutableState<VodHold?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Restarts when the category id changes, or when a new model or category makes remember
        // build a fresh block.
        LaunchedEffect(category.id, remember(model, category) { EnsureItemsBlock(model, category) })
        val list = catalog?.inCategory(category.id)
        val rowKey = "g:${category.id}"
        // The row shows at most 40 titles; "see all" appears only when there are more.
        val shown = list?.take(40)
        val onPick = remember(target, nav, pending) { FocusModRef(target, first, nav, pending) }
        // With a null catalog, list and shown are null and no see-all appears; 55 titles show 40
        // plus see-all.
        val seeAll: (() -> Unit)? = if ((list?.size ?: 0) > 40) remember(onSeeAll, category) { { onSeeAll(category) } } else null
        val onMenu = remember(model) { FilmHoldRef(model, menu) }
        TitleRow(g, rowKey, shown, kind, model, nav, onPick, onOpen, seeAll, tokenFor, onMenu)
    }
}
