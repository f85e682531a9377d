/*
 * Adapts a span function with a LazyGridItemSpanScope receiver into a (scope, index) function. The
 * scope is passed through unchanged and the index is resolved to items[index].
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.taldeno.gameday.data.VodItem

class GlobalSearchItemSpan(val span: LazyGridItemSpanScope.(VodItem) -> GridItemSpan, val items: List<VodItem>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span.invoke(scope, items[index])
    }
}
