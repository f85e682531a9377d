/*
 * Holds a home focus key, a scroll value, a VodNav and one LazyListState per row key, created on
 * first request.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyListState

class HomeNav {
    private val rows = HashMap<String, LazyListState>()

    var focusKey: String? = null
    var scroll: Int = 0
    val vod = VodNav()

    fun row(key: String): LazyListState = rows.getOrPut(key) { LazyListState() }
}
