/*
 * Turns a per-row key function into an index-based one by resolving the index through items.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.search.ResultRow

class GlobalSearchRowKey(val key: (ResultRow) -> Any, val items: List<ResultRow>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
