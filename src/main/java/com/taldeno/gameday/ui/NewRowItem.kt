/*
 * Draws the catalog's newest titles as a TitleRow labelled "New" with row key "new". It hands the
 * row remembered focus and hold function objects, so recompositions reuse them while their
 * remember keys stay equal.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodTitle

internal class NewRowItem(
    private val catalog: VodCatalog?,
    private val kind: VodKind,
    private val model: VodModel,
    private val nav: VodNav,
    private val target: String?,
    private val pending: MutableState<HeroPick?>,
    private val onOpen: (VodItem) -> Unit,
    private val playToken: (VodTitle) -> String?,
    private val first: FocusRequester,
    private val menu: MutableState<VodHold?>,
) {
    @Composable
    operator fun invoke(it: LazyItemScope) {
        // This is null when catalog is null, and the null list goes to TitleRow as it is.
        val items = catalog?.newest
        // first is not a remember key, so a new FocusRequester is only picked up when target, nav
        // or pending also changes.
        val mod = remember(target, nav, pending) { NewRowFocusModRef(target, first, nav, pending) }
        // This is keyed on model alone, so the menu state is captured once for each model.
        val hold = remember(model) { NewRowFilmHoldRef(model, menu) }
        TitleRow("New", "new", items, kind, model, nav, mod, onOpen, keyOf = playToken, actionFor = hold)
    }
}
