package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldeno.gameday.lineup.ListRow
import com.taldeno.gameday.lineup.TvSource

/**
 * The TV tab's navigation memory: the selected source, the rail and list scroll positions, the
 * saved focus spots, and the search page's query and results.
 */
class LiveTvNav {
    var recentAtPlay: Long? = null

    // The rail index of the selected source.
    var sourceIndex: Int = 0

    /**
     * Null until a source is chosen.
     */
    var source by mutableStateOf<TvSource?>(null)
    val spots = mutableStateMapOf<String, Spot>()
    val rail = LazyListState()
    /**
     * A plain map rather than Compose state: scroll states are created lazily by list() and kept
     * for the tab's lifetime, so each list keeps its position across recomposition.
     */
    val lists = HashMap<String, LazyListState>()

    // Search: the query, its results, and whether the results were cut.
    var query by mutableStateOf("")
    var results by mutableStateOf<List<ListRow>>(emptyList())
    var resultsCut by mutableStateOf(false)

    var otherOpen by mutableStateOf(false)

    var countryRows by mutableStateOf<CountryRows?>(null)

    /** The focused area of the TV screen. */
    var area: TvFocus = TvFocus.RAIL

    /** The scroll state for [key], created on first use. */
    fun list(key: String) = lists.getOrPut(key) { LazyListState() }

    /** Clears the search page's input, its results, and its saved spot. */
    fun clearSearch() {
        query = ""
        results = emptyList()
        resultsCut = false
        // Only the search page's saved spot is dropped; spots saved for other sources stay, so
        // returning to them restores focus.
        spots.remove(TvSource.Search.key)
    }
}
