package com.taldeno.gameday.search

import com.taldeno.gameday.GameView
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.lineup.ListRow

/**
 * The visible rows of a results panel, derived from the results.
 */
object SearchRows {

    /**
     * The casts hold because part(kind) returns the field that matches kind.
     */
    @Suppress("UNCHECKED_CAST")
    fun build(r: SearchResults, only: SearchKind? = null): List<ResultRow> {
        // A null only builds every kind, in SearchKind order.
        val kinds = SearchKind.entries.filter { only == null || it == only }
        return kinds.mapNotNull { kind ->
            when (val p = r.part(kind)) {
                Part.Off -> null
                Part.Failed -> ResultRow.Note(kind, "Couldn't search ${kind.noun} just now")
                Part.NotSaved -> ResultRow.Note(kind, notSaved(kind))
                is Part.Loading ->
                    if (kind == SearchKind.MOVIES || kind == SearchKind.SHOWS) {
                        ResultRow.Note(kind, loading(kind, p))
                    } else null
                is Part.Ready -> if (p.items.isEmpty()) null else when (kind) {
                    SearchKind.GAMES -> ResultRow.Games(p.items as List<GameView>)
                    SearchKind.CHANNELS -> ResultRow.Channels(entriesFirst(p.items as List<ListRow>))
                    SearchKind.MOVIES, SearchKind.SHOWS -> ResultRow.Titles(kind, p.items as List<VodItem>)
                }
            }
        }
    }

    fun notSaved(kind: SearchKind): String =
        "Pick ${kind.label} to search the ${if (kind == SearchKind.MOVIES) "movie" else "show"} catalog"

    /**
     * The note a movies or shows panel shows while its catalog loads.
     */
    fun loading(kind: SearchKind, p: Part.Loading): String = when {
        // With done 3 and total 10 this reads "3 of 10". A zero total or a finished count falls
        // back to the bare note.
        p.total > 0 && p.done < p.total ->
            "Searching ${kind.noun}… loading the catalog, ${p.done} of ${p.total}"
        else -> "Searching ${kind.noun}…"
    }

    /**
     * Rows with an entry come first; rows repeating a key are dropped,
     * keeping the first one.
     */
    fun entriesFirst(rows: List<ListRow>): List<ListRow> {
        // partition keeps the order within each group, so distinctBy keeps an entry row over a
        // later fuzzy row with the same key.
        val (entries, fuzzy) = rows.partition { it.entry != null }
        return (entries + fuzzy).distinctBy { it.key }
    }
}
