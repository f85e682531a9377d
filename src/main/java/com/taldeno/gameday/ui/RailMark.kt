package com.taldeno.gameday.ui

import com.taldeno.gameday.lineup.TvSource

/**
 * A landing row that is a door instead of a sport. Chosen by type, never by
 * label.
 */
enum class RailMark {
    SEARCH,
    ONNOW,
    FAVORITES,
    RECENT,
    LOCALS;

    companion object {
        /**
         * Locals is matched by type, so every Locals value maps to LOCALS. All other sources are
         * ordinary rows and give null.
         */
        fun of(s: TvSource): RailMark? = when (s) {
            TvSource.Search -> SEARCH
            TvSource.OnNow -> ONNOW
            TvSource.Favorites -> FAVORITES
            TvSource.Recent -> RECENT
            is TvSource.Locals -> LOCALS
            else -> null
        }
    }
}
