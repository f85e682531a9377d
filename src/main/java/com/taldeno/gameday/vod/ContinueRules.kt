package com.taldeno.gameday.vod

import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.Episode
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind

/**
 * Rules for the Continue watching rows: which entries are offered, and how
 * marking episodes watched or unwatched changes the progress list.
 *
 * Pure functions of the watch entries and the mark set.
 */
object ContinueRules {

    /** Progress past this point counts as started. */
    const val STARTED_MS = 60_000L

    /**
     * Series entries are removed per series, so one removal hides every episode of it.
     */
    fun removalKey(e: WatchEntry): String =
        if (e.item.kind == VodKind.SERIES) "s:${e.item.id}" else e.key

    fun episodeKey(id: Long) = "e:$id"
    fun filmKey(id: Long): String = "m:$id"

    /** Marked, or its progress entry is finished. */
    fun watched(key: String, progress: List<WatchEntry>, marks: Set<String>): Boolean =
        key in marks || progress.firstOrNull { it.key == key }?.finished == true

    /** The episode is marked watched. */
    fun isWatched(marks: Set<String>, ep: Episode): Boolean = episodeKey(ep.id) in marks

    /** The saved progress of one episode of [series], or null. */
    fun progressFor(progress: List<WatchEntry>, series: VodItem, ep: Episode): WatchEntry? =
        progress.firstOrNull { it.item.id == series.id && it.key == episodeKey(ep.id) }

    /** An unmarked entry offers a resume when it is queued up next, or
     *  started past STARTED_MS and not finished. */
    private fun offers(e: WatchEntry, marks: Set<String>): Boolean =
        e.key !in marks && (e.upNext || (e.positionMs > STARTED_MS && !e.finished))

    /** Marked or offering: such an entry decides what its series shows. */
    private fun decisive(e: WatchEntry, marks: Set<String>): Boolean =
        e.key in marks || offers(e, marks)

    fun pick(
        progress: List<WatchEntry>,
        kind: VodKind,
        removed: Set<String>,
        marks: Set<String>,
        titleKey: (WatchEntry) -> String,
    ): List<WatchEntry> {
        val rows = progress.filter { it.item.kind == kind }.sortedByDescending { it.updatedAt }
        // For series, one row per series at most: the newest decisive entry, kept only if it
        // offers a resume. A marked newest entry hides the whole series.
        val offered = if (kind == VodKind.SERIES) rows
            // Per series, the newest decisive watch is authoritative: a
            // finished later episode supersedes a started earlier one.
            .groupBy { it.item.id }.values.mapNotNull { episodes ->
                episodes.firstOrNull { decisive(it, marks) }?.takeIf { offers(it, marks) }
            }
        else rows.filter { offers(it, marks) }
        return offered.asSequence()
            .filter { removalKey(it) !in removed }
            .sortedByDescending { it.updatedAt }
            .distinctBy { if (kind == VodKind.SERIES) "s:${it.item.id}" else it.key }
            .distinctBy(titleKey)
            .toList()
    }

    /** An up-next suggestion for the given episode of a series, starting at 0. */
    fun upNext(series: VodItem, next: Episode, now: Long): WatchEntry = WatchEntry(
        key = episodeKey(next.id), item = series, episodeId = next.id,
        season = next.season, episode = next.number,
        episodeTitle = next.title, ext = next.ext,
        durationMs = next.durationSecs.toLong() * 1000,
        updatedAt = now + 1, upNext = true,
    )

    /**
     * Mark episodes watched. Their own progress is dropped; if the latest
     * marked episode is not behind the series' current anchor, the next
     * unwatched episode is queued up, or a finished entry is recorded when
     * none is left.
     */
    fun markWatched(
        progress: List<WatchEntry>, series: VodItem, eps: List<Episode>,
        all: List<Episode>, marks: Set<String>, now: Long,
    ): List<WatchEntry> {
        // With nothing to mark, the progress list is returned unchanged.
        if (eps.isEmpty()) return progress
        val order = all.sortedWith(compareBy({ it.season }, { it.number }))
        val keys = eps.mapTo(HashSet()) { episodeKey(it.id) }
        val frontier = eps.maxBy { order.indexOfEpisode(it) }
        val knownMarks = marks - keys
        // The newest decisive watch of this series, ignoring the marks
        // being set now.
        val anchor = progress.filter { it.item.kind == VodKind.SERIES && it.item.id == series.id }
            .sortedByDescending { it.updatedAt }.firstOrNull { decisive(it, knownMarks) }
        // Position of the anchor in season/number order, found by episode id
        // or else by season and episode number. Marking an episode before
        // the anchor leaves the anchor in place.
        val anchorEp = anchor?.let { a ->
            order.indexOfFirst { it.id == a.episodeId }.takeIf { it >= 0 }
                ?: order.indexOfFirst { it.season == a.season && it.number == a.episode }
        }

        val clean = progress.filterNot { it.key in keys }
        when {
            // A mark that lands before the anchor leaves the queue alone; only the marked
            // episodes' own progress is dropped.
            anchorEp != null && anchorEp >= 0 && order.indexOfEpisode(frontier) < anchorEp -> return clean
            else -> {
                // The first episode after the latest marked one that is neither marked nor
                // finished. Watched is checked against the cleaned list, so a just-marked episode
                // counts as watched only through the mark set.
                val dropped = order.drop(order.indexOfEpisode(frontier) + 1)
                    .firstOrNull { !watched(episodeKey(it.id), clean, marks) }
                // Nothing unwatched is left after the frontier, so a finished entry for the
                // frontier is recorded instead of an up-next entry.
                if (dropped == null) return listOf(watchedEntry(series, frontier, now)) + clean
                val suggested = clean.firstOrNull { it.key == episodeKey(dropped.id) }
                // An existing entry for that episode is kept only if it has a position or is
                // already queued, and its updatedAt is bumped to now + 1 so it sorts above the
                // entry being replaced.
                if (suggested != null && (suggested.positionMs > 0 || suggested.upNext))
                    return listOf(suggested.copy(updatedAt = now + 1)) + (clean - suggested)
                return listOf(upNext(series, dropped, now)) + clean
            }
        }
    }

    /** Index of `ep` in this list by id, or -1. */
    private fun List<Episode>.indexOfEpisode(ep: Episode) = indexOfFirst { it.id == ep.id }

    /** Drops the progress of the given episodes; nothing else changes. */
    fun markUnwatched(progress: List<WatchEntry>, eps: List<Episode>): List<WatchEntry> {
        val keys = eps.mapTo(HashSet()) { episodeKey(it.id) }
        return progress.filterNot { it.key in keys }
    }

    private fun watchedEntry(series: VodItem, ep: Episode, now: Long): WatchEntry {
        // Finished entries have position equal to duration. The duration is at least 1 ms, so a
        // zero duration still yields a nonzero position.
        val len = (ep.durationSecs * 1000).coerceAtLeast(1L)
        return WatchEntry(episodeKey(ep.id), series, ep.id, ep.season, ep.number,
            ep.title, ep.ext, positionMs = len, durationMs = len, updatedAt = now)
    }
}
