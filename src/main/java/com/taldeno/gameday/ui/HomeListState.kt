/*
 * Remembers scroll positions for the home column and its rows, keyed by the current filter name,
 * plus focus and landing requests.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class HomeListState {
    private val columns = HashMap<String, LazyListState>()
    private val rows = HashMap<String, LazyListState>()
    var filter by mutableStateOf<HomeFilter?>(null)
    val filterName: String get() = filter?.key ?: "ALL"
    var focusKey: String? = null
    var focusIndex: Int = 0
    var focusRow: String? = null
    var landHandled: Int = 0

    var landOnWalls: Boolean = false
        private set
    /**
     * Each landWalls or landCard call increments this observable counter, so a repeated request
     * for the same target still registers as new.
     */
    var landToken by mutableIntStateOf(0)
        private set

    fun landWalls() {
        landOnWalls = true
        landToken++
    }

    fun landCard(id: String) {
        filter = null
        // The filter was just cleared, so the key starts with ALL, the filterName fallback.
        focusKey = "ALL|Live Now|$id"
        landOnWalls = false
        landToken++
    }

    /** One list state per filter for the column, and per filter and row title for rows. */
    fun column(): LazyListState = columns.getOrPut(filterName) { LazyListState() }
    fun row(title: String): LazyListState = rows.getOrPut("$filterName|$title") { LazyListState() }
}
