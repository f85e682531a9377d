package com.taldeno.gameday.home

import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import java.time.Duration
import java.time.Instant

/**
 * Summary of the movie library: films added in the last week, followed shows
 * that gained episodes since they were last opened, and how many movies and
 * shows are on My List.
 */
data class VodSummary(
    val newFilms: List<VodItem> = emptyList(),
    /** In-library episode: the show and the saved entry to resume. */
    val newEpisodes: List<Pair<VodItem, WatchEntry>> = emptyList(),
    val myListMovies: Int = 0,
    val myListShows: Int = 0,
) {
    companion object {
        val WEEK: Duration = Duration.ofDays(7)

        /** When this item was added to its library, if the source said. */
        fun addedAt(item: VodItem): Instant? {
            // Zero or negative means the source gave no date, so the item is treated as undated.
            val secs = item.added.takeIf { it > 0 } ?: return null
            // Sources report either seconds or milliseconds.
            return if (secs > 100_000_000_000L) Instant.ofEpochMilli(secs)
            else Instant.ofEpochSecond(secs)
        }

        fun of(
            lists: Collection<List<VodItem>>,
            shows: List<WatchEntry>,
            myList: List<VodItem>,
            now: Instant,
        ): VodSummary {
            // Lazy sequence, so each pass below re-walks every list; an item in several lists
            // yields one film through distinctBy, and for series the last list wins in
            // associateBy.
            val all = lists.asSequence().flatten()

            val windowStart = now.minus(WEEK)
            val newFilms = all
                .filter { it.kind == VodKind.MOVIE }
                .mapNotNull { v ->
                    val at = addedAt(v) ?: return@mapNotNull null
                    // Items dated up to one day past now still count, so a source clock running
                    // slightly ahead does not hide a new film; anything later is dropped.
                    if (at.isAfter(windowStart) && !at.isAfter(now.plusSeconds(86_400))) v to at else null
                }
                .distinctBy { it.first.id }
                .sortedByDescending { it.second }
                .map { it.first }
                .toList()

            // With no saved shows the series map is never built.
            val seriesById = if (shows.isEmpty()) emptyMap() else
                all.filter { it.kind == VodKind.SERIES }.associateBy { it.id }
            val newEpisodes = shows.mapNotNull { w ->
                val show = seriesById[w.item.id] ?: return@mapNotNull null
                val at = addedAt(show) ?: return@mapNotNull null
                // "New" = the show was updated after it was last opened,
                // within the last two weeks.
                val gained = Instant.ofEpochMilli(w.updatedAt)
                // Both tests must hold: added after the entry's updatedAt and within 14 days, so a
                // show opened after its last update never shows here.
                if (at.isAfter(gained) && at.isAfter(now.minus(Duration.ofDays(14)))) show to w else null
            }.sortedByDescending { addedAt(it.first) }

            return VodSummary(
                newFilms = newFilms,
                newEpisodes = newEpisodes,
                myListMovies = myList.count { it.kind == VodKind.MOVIE },
                myListShows = myList.count { it.kind == VodKind.SERIES },
            )
        }
    }
}
