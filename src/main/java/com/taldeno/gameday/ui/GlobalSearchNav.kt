/*
 * Holds search-screen state that outlives the screen: the query, scope, results, focused key and
 * voice flag as Compose state, plus plain maps of scroll states. A scroll state is created on
 * first request and keyed by scope and the query's SearchRequest key, so returning to a query
 * restores its positions.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldeno.gameday.search.SearchKind
import com.taldeno.gameday.search.SearchRequest
import com.taldeno.gameday.search.SearchResults

/**
 * What the search screen keeps between visits: the query, the scope, the last results, the
 * focused result and each list's scroll, per query.
 */
class GlobalSearchNav {
    var query by mutableStateOf("")
    var only by mutableStateOf<SearchKind?>(null)
    var results by mutableStateOf(SearchResults.NONE)
    var focusKey: String? by mutableStateOf(null)
    /** Start voice input when the screen opens (the assistant's search). */
    var listenOnOpen by mutableStateOf(false)
    /**
     * These maps are not Compose state, so adding or dropping an entry triggers no recomposition.
     */
    private val lists = HashMap<String, LazyListState>()
    private val grids = HashMap<String, LazyGridState>()

    fun column(query: String): LazyListState = lists.getOrPut("all|" + SearchRequest(query).key) { LazyListState() }

    fun row(query: String, kind: SearchKind): LazyListState =
        lists.getOrPut(kind.name + "|" + SearchRequest(query).key) { LazyListState() }

    fun grid(query: String, kind: SearchKind): LazyGridState =
        grids.getOrPut(kind.name + "|" + SearchRequest(query).key) { LazyGridState() }

    /**
     * only, results and listenOnOpen survive a clear, and the next scroll request for any query
     * starts fresh.
     */
    fun clear() {
        query = ""
        focusKey = null
        lists.clear()
        grids.clear()
    }

    /** Opens on [query] (null keeps the last one) in [filter]'s scope; [listen] starts voice input. */
    fun open(query: String?, filter: SearchKind?, listen: Boolean) {
        // A different query clears first, dropping the old focus and scroll. Reopening on the same
        // query, or with null, keeps them.
        if (query != null && query != this.query) clear()
        if (query != null) this.query = query
        // Scope and the voice flag are replaced on every open, even when filter is null.
        only = filter
        listenOnOpen = listen
    }
}
