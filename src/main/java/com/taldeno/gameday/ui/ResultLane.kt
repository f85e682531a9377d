package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusRequester
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.search.ResultRow

// A lane of title results for a [ResultRow.Titles] row, each rendered as a [TitleResult] card.
internal class ResultLane(
    private val row: ResultRow,
    private val query: String,
    private val openTitle: (VodItem) -> Unit,
    private val target: String?,
    private val card: FocusRequester,
    private val nav: GlobalSearchNav,
) : (LazyListScope) -> Unit {
    /**
     * Throws ClassCastException unless row is a ResultRow.Titles; callers must route only title
     * rows here.
     */
    override fun invoke(lane: LazyListScope) {
        val titles = (row as ResultRow.Titles).items
        // Stable keys so the lane's cells reuse their state.
        lane.items(
            titles.size,
            key = { i -> "" + titles[i].kind + titles[i].id },
            contentType = { null },
        ) { i ->
            val item = titles[i]
            // The focus key joins row kind, item kind and id, so the same id under different kinds
            // stays distinct.
            TitleResult(item, query, mod(target, card, nav, "${row.kind}|${item.kind}${item.id}")) { openTitle(item) }
        }
    }
}
