package com.taldeno.gameday.search

import com.taldeno.gameday.lineup.ListRow
import com.taldeno.gameday.ui.Section

/**
 * The scopes a search can stay in. `null` is "All".
 */
object SearchScopes {
    /** `null` is the All scope. */
    val ALL: List<SearchKind?> = listOf(null) + SearchKind.entries

    fun label(scope: SearchKind?): String = scope?.label ?: "All"

    /** Where a search opened, as the scope it starts in. HOME opens bare. */
    fun start(from: Section?): SearchKind? = when (from) {
        Section.SPORTS -> SearchKind.GAMES
        Section.LIVE_TV -> SearchKind.CHANNELS
        Section.MOVIES -> SearchKind.MOVIES
        Section.SHOWS -> SearchKind.SHOWS
        Section.HOME, null -> null
    }

    /**
     * What the chip shows next to a scope.
     */
    sealed interface Count {
        /** No number to show: no query words, or nothing searched in the part. */
        data object None : Count
        /**
         * Matches the rows the panel shows. Channels are counted after entriesFirst drops repeated
         * keys.
         */
        data class Known(val n: Int) : Count

        /** Results have not caught up to the query yet. Blank, not zero. */
        data object Pending : Count
    }

    /**
     * A part that has not settled counts as Pending; otherwise the settled
     * number. The All scope sums the known counts of every part.
     */
    fun count(r: SearchResults, scope: SearchKind?, typing: Boolean = false): Count {
        // Typing overrides empty words, so a cleared field shows Pending, not None, until typing
        // stops.
        if (GameSearch.words(r.query).isEmpty() && !typing) return Count.None
        // While typing, the count is always pending.
        if (typing) return Count.Pending
        // A single scope reports only its own part. The All scope combines every part.
        return scope?.let { countOf(r, it) } ?: run {
            val all = SearchKind.entries.map { countOf(r, it) }
            // One pending part makes All pending, so a partial sum is never shown. For example,
            // games 2, channels 3 and movies Off give Known(5). With no known part the result is
            // None.
            if (all.any { it == Count.Pending }) Count.Pending
            else all.filterIsInstance<Count.Known>().takeIf { it.isNotEmpty() }
                ?.let { Count.Known(it.sumOf { k -> k.n }) } ?: Count.None
        }
    }

    /** One part's own terms, which is what that scope's panel shows. */
    @Suppress("UNCHECKED_CAST")
    private fun countOf(r: SearchResults, kind: SearchKind): Count = when (val p = r.part(kind)) {
        is Part.Ready -> Count.Known(
            if (kind == SearchKind.CHANNELS) SearchRows.entriesFirst(p.items as List<ListRow>).size
            else p.items.size,
        )
        is Part.Loading -> Count.Pending
        // These parts were not searched or could not be, so the chip shows no number.
        Part.Off, Part.Failed, Part.NotSaved -> Count.None
    }

    /** Null when there is nothing to show in the pill. */
    fun pill(c: Count): String? = when (c) {
        // A null pill hides the chip's number entirely. A zero still shows and is dimmed.
        Count.None -> null
        Count.Pending -> "…"
        is Count.Known -> c.n.toString()
    }

    /** Dimmed, not hidden. */
    fun dims(c: Count): Boolean = c == Count.Known(0)
}
