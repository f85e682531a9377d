package com.taldeno.gameday

import com.taldeno.gameday.lineup.ListRow

/**
 * What a channel-list search shows: the matching rows.
 *
 * [cut] records that more channels matched than are shown.
 */
class ChannelSearch(val rows: List<ListRow>, val cut: Boolean) {
    /** The count line for this result. */
    fun countLine(): String = countLine(rows.size, cut)

    companion object {
        /** Singular when one channel matched, plural otherwise; "first N" when [cut]. */
        fun countLine(rows: Int, cut: Boolean): String = when {
            // When cut, the count is only what is shown, so no singular form is needed.
            cut -> "First $rows matches. Add a word to narrow it down."
            rows == 1 -> "1 match"
            else -> "$rows matches"
        }
    }
}
