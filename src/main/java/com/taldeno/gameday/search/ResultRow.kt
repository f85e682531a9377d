package com.taldeno.gameday.search

import com.taldeno.gameday.GameView
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.lineup.ListRow

/** One labelled band of results, identified by its kind. */
sealed class ResultRow(val kind: SearchKind) {
    /**
     * Two rows of the same kind share a key, so a screen keyed by it shows at most one of each.
     */
    val key: String get() = kind.name

    class Games(val items: List<GameView>) : ResultRow(SearchKind.GAMES)

    class Channels(val items: List<ListRow>) : ResultRow(SearchKind.CHANNELS)

    /**
     * Titles and Note take their kind, so one class serves Movies, Shows or any section.
     */
    class Titles(kind: SearchKind, val items: List<VodItem>) : ResultRow(kind)

    /** A section shown as a line of text instead of results. */
    class Note(kind: SearchKind, val text: String) : ResultRow(kind)
}
