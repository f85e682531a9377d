/*
 * Turns a per-item content-type function into an index-based one by resolving the index through
 * items.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.data.VodItem

class GlobalSearchItemContentType(val contentType: (VodItem) -> Any?, val items: List<VodItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
