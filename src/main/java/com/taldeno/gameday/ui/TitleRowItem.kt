/*
 * Renders a lazy-list row from a fixed title list, where the category row reads its titles from a
 * catalog instead. It builds the row key from g and a remembered focus callback, then calls
 * TitleRow with no see-all action or hold callback.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodTitle

internal class TitleRowItem(
    private val g: String,
    private val titles: List<VodTitle>,
    private val kind: VodKind,
    private val model: VodModel,
    private val nav: VodNav,
    private val target: String?,
    private val pending: MutableState<HeroPick?>,
    private val onOpen: (VodItem) -> Unit,
    private val tokenFor: (VodTitle) -> String?,
    private val first: FocusRequester,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Same "g:" prefix as the category row's key, built here from g rather than a category id.
        val rowKey = "g:$g"
        // One FocusModRef is kept across recompositions while target, nav and pending stay equal,
        // so TitleRow gets a stable callback.
        val onPick = remember(target, nav, pending) { FocusModRef(target, first, nav, pending) }
        // The null and the default leave out "see all" and the hold menu.
        TitleRow(g, rowKey, titles, kind, model, nav, onPick, onOpen, null, tokenFor)
    }
}
