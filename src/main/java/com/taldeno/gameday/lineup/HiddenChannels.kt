package com.taldeno.gameday.lineup

/**
 * Pure hidden-channel filter. A channel is hidden when ANY of its source ids is in the
 * hidden set, so hiding a channel that has several same-source variants hides them all.
 */
object HiddenChannels {
    fun isHidden(row: ListRow, hidden: Set<Long>): Boolean = hidden.isNotEmpty() && row.ids.any { it in hidden }

    fun visible(rows: List<ListRow>, hidden: Set<Long>): List<ListRow> =
        if (hidden.isEmpty()) rows else rows.filterNot { isHidden(it, hidden) }

    /** Whether a row may be hidden from the guide. Starred channels and already-hidden
        ones are not hideable. */
    fun canHide(row: ListRow, favorites: Set<Long>, hidden: Set<Long>): Boolean =
        !row.isFavorite(favorites) && !isHidden(row, hidden)
}
