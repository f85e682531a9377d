/*
 * Keeps the fourteen arguments of a title shelf call so that invoking it re-runs
 * restartTitleShelfSecond with them, the caller passing only the composer and changed flags.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.Composer

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind

// Recomposes the title shelf with the arguments it was first called with.
class TitleShelfRestartSecond(
    val title: String,
    val subtitle: String,
    val items: List<VodItem>,
    val kind: VodKind,
    val model: VodModel,
    val nav: VodNav,
    val onAction: (VodItem, VodAction) -> Unit,
    val onSelect: (VodItem?) -> Unit,
    val onRetry: () -> Unit,
    val onOpen: (VodItem) -> Unit,
    val onMore: (VodKind) -> Unit,
    val firstIndex: Int,
    val rowIndex: Int,
    val itemIndex: Int,
) : (Composer, Int) -> Unit {
    /**
     * title and subtitle are both String and the three indices are all Int, so swapping any of
     * them here still compiles; onSelect alone accepts a null item.
     */
    override fun invoke(composer: Composer, changed: Int) = restartTitleShelfSecond(title, subtitle, items, kind, model, nav, onAction, onSelect, onRetry, onOpen, onMore, firstIndex, rowIndex, itemIndex, composer, changed)
}
