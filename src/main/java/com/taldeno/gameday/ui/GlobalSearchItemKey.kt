/*
 * Turns a per-item key function into an index-based one by resolving the index through items.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.data.VodItem

class GlobalSearchItemKey(val key: (VodItem) -> Any, val items: List<VodItem>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
