package com.taldeno.gameday.vod

import com.taldeno.gameday.data.Episode

/**
 * The "next episode" decisions, kept pure so the position, duration and episode
 * list come in as plain values:
 *  - When does the card appear? ([cardFrom] / [showCard])
 *  - What follows the current episode, and what a finished file leads to
 *    ([after], [end]).
 */
object NextUp {

    /** Share of the duration at which the card appears, if that comes before [LEAD_MS] from the end. */
    private const val SHARE = 0.97

    /** How long before the end the card appears, unless the [SHARE] mark comes first. */
    private const val LEAD_MS = 30_000L

    /** Milliseconds from which the card makes sense at all. Below this the file is short/unknown, so no card. */
    private const val MIN_MS = 60_000L

    /** Length of the autoplay countdown. */
    const val COUNTDOWN_MS = 10_000L

    fun cardFrom(durationMs: Long): Long? =
        if (durationMs < MIN_MS) null
        else minOf(durationMs - LEAD_MS, (durationMs * SHARE).toLong())

    fun showCard(positionMs: Long, durationMs: Long, dismissed: Boolean = false): Boolean {
        if (dismissed) return false
        // A duration under MIN_MS, including zero or an unknown length, never shows the card.
        val from = cardFrom(durationMs) ?: return false
        return positionMs >= from
    }

    /**
     * A dismissal holds only while the position sits at or past the card's start.
     * Seeking back before it clears the dismissal.
     */
    fun keepDismissed(dismissed: Boolean, positionMs: Long, durationMs: Long): Boolean {
        if (!dismissed) return false
        // Without a card start there is nothing to stay dismissed against, so the flag clears.
        val from = cardFrom(durationMs) ?: return false
        return positionMs >= from
    }

    /**
     * What comes after [current] in its own episode list, ordered by season and
     * number. The row is found by id first, and by season/number only if the id
     * is not in the list.
     */
    fun after(episodes: List<Episode>, current: Episode): Episode? {
        // Sorting a copy means the caller's list order doesn't matter; equal season/number rows
        // keep their input order.
        val ordered = episodes.sortedWith(compareBy({ it.season }, { it.number }))
        val at = ordered.indexOfFirst { it.id == current.id }
            .let { if (it >= 0) it else ordered.indexOfFirst { e -> e.season == current.season && e.number == current.number } }
        // The last episode, or one not found by either lookup, gives null.
        return if (at >= 0) ordered.getOrNull(at + 1) else null
    }

    /** What a finished file means to the host — decided here so there is one answer. */
    sealed interface End {
        data object MoviePage : End
        data class Next(val episode: Episode) : End
        /** Out of episodes: back to the show. */
        data class BackToShow(val show: String) : End
    }

    fun end(episode: Episode?, episodes: List<Episode>, show: String): End = when {
        // A null episode means a movie, not the end of a show.
        episode == null -> End.MoviePage
        else -> after(episodes, episode)?.let { End.Next(it) } ?: End.BackToShow(show)
    }

    fun label(ep: Episode): String =
        if (EpisodeNames.isFallback(ep.title, ep.number)) ShowPage.code(ep) else "${ShowPage.code(ep)} · ${ep.title}"
}
