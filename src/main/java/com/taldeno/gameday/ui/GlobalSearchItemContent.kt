/*
 * Renders one title card in a search grid from an index into items. It looks up the item, builds
 * its modifier from target, card, nav and a text id, and hands TitleResult an open action.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.search.ResultRow

class GlobalSearchItemContent(val items: List<VodItem>, val q: String, val row: ResultRow, val openTitle: (VodItem) -> Unit, val target: String, val card: FocusRequester, val nav: GlobalSearchNav) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val item = items[i]
        // The id is the row kind, a bar, then the item kind and id with no separator between them,
        // so row kind K, item kind M and id 42 give "K|M42".
        val modifier = mod(target, card, nav, "${row.kind}|${item.kind}${item.id}")
        // Reuses one lambda across recompositions until openTitle or item changes.
        val openAction = remember(openTitle, item) {
            { openTitle(item) }
        }
        TitleResult(item, q, modifier, openAction)
    }
}
