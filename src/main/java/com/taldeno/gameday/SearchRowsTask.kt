package com.taldeno.gameday

import com.taldeno.gameday.lineup.ListRow

/** Live TV rows matching the query. */
class SearchRowsTask internal constructor(private val model: AppViewModel, private val q: String) {
    /**
     * Suspends until the rows for the query given at construction are found.
     */
    suspend operator fun invoke(): List<ListRow> = model.liveTv.searchRows(q)
}
