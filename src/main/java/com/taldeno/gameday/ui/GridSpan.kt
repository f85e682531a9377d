/*
 * Adapts a span function that needs the row into the index-only span callback a lazy grid calls,
 * looking up the row in items by index.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.taldeno.gameday.lineup.ListRow

private class GridSpan(
    private val span: (LazyGridItemSpanScope, Int, ListRow) -> GridItemSpan,
    private val items: List<ListRow>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan =
        span(scope, index, items[index])
}
