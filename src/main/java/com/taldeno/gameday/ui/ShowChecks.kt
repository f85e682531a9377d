package com.taldeno.gameday.ui

import com.taldeno.gameday.data.Episode

/** Pure helpers for the show page: episode order around the one in view,
 * and a show's `release` line turned into a display label. */
internal object ShowChecks {
    /** Gap between in-view checks, in milliseconds. */
    const val GAP_MS = 2000L

    /** [episodes] starting at [inView], followed by the earlier ones in
     * reverse order. Unknown/null lead: unchanged. */
    fun order(episodes: List<Episode>, inView: Episode?): List<Episode> {
        // With a null inView, nothing matches, so i is -1.
        val i = episodes.indexOfFirst { inView != null && it.id == inView.id }
        if (i < 0) return episodes
        // Example: ids [1,2,3,4] with 3 in view give [3,4,2,1].
        return episodes.drop(i) + episodes.take(i).reversed()
    }

    /** Drops a leading "the " and capitalises the first character. */
    fun releaseLabel(release: String): String =
        release.removePrefix("the ").replaceFirstChar { it.uppercase() }
}
