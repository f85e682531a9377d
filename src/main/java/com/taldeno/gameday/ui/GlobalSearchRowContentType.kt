/*
 * Turns a per-row content-type function into an index-based one by resolving the index through
 * items.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.search.ResultRow

class GlobalSearchRowContentType(val contentType: (ResultRow) -> Any?, val items: List<ResultRow>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
