package com.taldeno.gameday.vod

import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.Episode
import java.util.Locale

/**
 * The decision logic of the show detail page: which episode the page is about, what the play
 * button does and says, and the small labels around it. Kept free of UI code.
 */
object ShowPage {

    /** The short episode code, e.g. "S2:E5". */
    fun code(ep: Episode): String = "S${ep.season}:E${ep.number}"

    /**
     * The episode the page is *about*. The episode last started from this show (`started`) wins,
     * unless the last-watched record resolves to an episode and its `updatedAt` is newer than
     * `startedAt`. Without either it is `null`.
     */
    fun current(all: List<Episode>, latest: WatchEntry?, place: ShowPlace?): Episode? {
        val started = place?.started?.let { id -> all.firstOrNull { it.id == id } }
        // [WatchEntry.episodeId] is matched first; season and episode numbers are the fallback
        // when no episode carries that id.
        val lastEpisode = latest?.let { entry ->
            all.firstOrNull { it.id == entry.episodeId }
                ?: all.firstOrNull { it.season == entry.season && it.number == entry.episode }
        }
        // A place that was never started keeps startedAt at 0, so any stored entry with a positive
        // updatedAt wins over it.
        val lastWins = lastEpisode != null && place != null && latest != null && place.startedAt < latest.updatedAt
        // When nothing was started from this show the last-watched episode is used, even if that
        // is null.
        return if (started == null || lastWins) lastEpisode else started
    }

    /**
     * The play button's label and destination. [progress] is asked about the current episode
     * only, so a finished episode is never offered as "resume".
     */
    fun primary(
        seasons: Map<Int, List<Episode>>,
        latest: WatchEntry?,
        place: ShowPlace?,
        progress: (Long) -> WatchEntry?,
    ): Primary? {
        val all = seasons.values.flatten()
        val first = all.firstOrNull() ?: return null
        // With no resolvable episode the page starts at the first episode of the first season in
        // map order.
        val current = current(all, latest, place) ?: return Primary(first, 0L, "Play ${code(first)}")
        val saved = progress(current.id)
        // An up-next entry or one with no position plays from the start rather than resuming.
        if (saved == null || saved.upNext || saved.positionMs <= 0L) return Primary(current, 0L, "Play ${code(current)}")
        if (!saved.finished) return Primary(current, saved.positionMs, "Resume ${code(current)} · ${left(saved)}")
        // Watched to the end: play the episode after it, or from the start when the show is
        // simply finished.
        val next = all.getOrNull(all.indexOf(current) + 1)
        return next?.let { Primary(it, 0L, "Play ${code(it)}") }
            ?: Primary(first, 0L, "Watch again from ${code(first)}")
    }

    /** The opening label from the latest entry alone: an up-next episode plays from the start. */
    fun primaryLabelEarly(latest: WatchEntry?): String = when {
        // The smart cast below depends on this check: past it, latest is non-null.
        latest?.episodeId == null -> "Play"
        latest.upNext -> "Play S${latest.season}:E${latest.episode}"
        // A finished episode falls back to a plain "Play", since the next episode is not known
        // here.
        latest.positionMs <= 0L || latest.finished -> "Play"
        else -> "Resume S${latest.season}:E${latest.episode} · ${left(latest)}"
    }

    /** The time left in a saved position, rounded up to whole minutes, or its clock time without a duration. */
    fun left(p: WatchEntry): String {
        if (p.durationMs <= 0L) return "from ${clock(p.positionMs)}"
        // Adding 59_999 before dividing rounds up, so 90_000 ms left gives 2 min; a position past
        // the duration clamps to 0 first.
        val minutes = ((p.durationMs - p.positionMs).coerceAtLeast(0L) + 59_999) / 60_000
        // Rounding up leaves 0 only when nothing is left, and the label never shows "0 min left".
        return "${minutes.coerceAtLeast(1L)} min left"
    }

    /** A running time in seconds as "1 h 5 min" or "42 min", or `null` when unknown. */
    fun length(secs: Long): String? {
        if (secs <= 0L) return null
        // Adding 30 rounds to the nearest minute: 3_570 s gives 60 min and so "1 h 0 min", while
        // 29 s gives 0 and is shown as 1 min.
        val minutes = (secs + 30) / 60
        return if (minutes >= 60) "${minutes / 60} h ${minutes % 60} min" else "${minutes.coerceAtLeast(1L)} min"
    }

    /**
     * Which season the tabs open on: the season of the stored place, else of the episode the
     * resume decision resolved, else the first season that exists. Both sources can refer to a
     * season that no longer exists, so existence is checked rather than trusted.
     */
    fun openingSeason(seasons: List<Int>, place: ShowPlace?, current: Episode?): Int? = when {
        seasons.isEmpty() -> null
        place != null && place.season in seasons -> place.season
        current != null && current.season in seasons -> current.season
        else -> seasons.first()
    }

    private fun findById(list: List<Episode>, id: Long?): Episode? {
        return if (id == null) null else list.firstOrNull { it.id == id }
    }

    /** The episode a revisit opens the list on: where you were, then where you are, then the start. */
    fun listTarget(episodes: List<Episode>, place: ShowPlace?, current: Episode?): Episode? =
        findById(episodes, place?.focused) ?: findById(episodes, place?.started)
            ?: findById(episodes, current?.id) ?: episodes.firstOrNull()

    fun seasonsLabel(n: Int) = if (n == 1) "1 season" else "$n seasons"

    fun episodesLabel(n: Int) = if (n == 1) "1 episode" else "$n episodes"

    /** The facts line: year · rating · seasons · genre, empty pieces dropped. */
    fun meta(year: String?, rating: Double?, seasons: Int, genre: String?): String {
        // Locale.ROOT keeps the decimal point a dot whatever the device locale; a zero or negative
        // rating is treated as unknown.
        val r = rating?.takeIf { it > 0.0 }?.let { "★ %.1f".format(Locale.ROOT, it) }
        val s = if (seasons > 0) seasonsLabel(seasons) else null
        val g = genre?.takeIf { it.isNotBlank() }
        return listOfNotNull(year, r, s, g).joinToString("  ·  ")
    }

    /** A concrete episode title, else the episode's fallback name. */
    fun heading(ep: Episode): String =
        if (EpisodeNames.isFallback(ep.title, ep.number)) EpisodeNames.fallback(ep.number)
        else "E${ep.number} · ${ep.title}"

    private fun clock(ms: Long): String {
        val s = ms / 1000
        // Hours appear only from 3_600 s; 3_725 s reads "1:02:05", 125 s reads "2:05".
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s / 60) % 60, s % 60)
        else "%d:%02d".format(s / 60, s % 60)
    }

    /** What the play button opens: the episode, the position to start at, and its label. */
    data class Primary(val episode: Episode, val startMs: Long, val label: String)
}
