/*
 * Turns a span function over items into the index-based span callback a lazy grid takes, by
 * looking each index up in items before asking for the span.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Maps a grid index to the span of the item at that index; an out-of-range index throws.
 */
class VodGridSpan(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<*>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
