package com.taldeno.gameday

import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind

/** Searches movies and series whose saved search is ready, up to 20 hits each; null when none is. */
class SavedSearchResults(private val model: AppViewModel, private val q: String) {
    suspend operator fun invoke(): List<VodItem>? {
        // Only kinds whose saved search is ready get searched.
        val kinds = listOf(VodKind.MOVIE, VodKind.SERIES).filter { model.vod.prepareSavedSearch(it) }
        if (kinds.isEmpty()) return null
        // At most 40 items, movies before series, with progress ignored.
        return kinds.flatMap { kind -> model.vod.search(kind, q, false) { _, _ -> }.take(20) }
    }
}
