package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Adapter implementing LazyGridScope.items(span=) working precisely like a Function2<LazyGridItemSpanScope, Int, GridItemSpan> producer. */
class VodGridItemSpan8(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * Looks up the item at index and passes it with the scope to the span function; invalid
     * indices throw.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
