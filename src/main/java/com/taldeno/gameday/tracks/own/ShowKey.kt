package com.taldeno.gameday.tracks.own

/**
 * A show with subtitles: its name, year and the episodes known for it.
 */
data class ShowKey(
    val name: String,
    val year: String,
    val episodes: List<EpisodeRef>,
) {
    /** The normalised name a subtitle must carry to belong to this show. */
    val title: String get() = FilmKey.norm(name)

    /** The distinct seasons among the episodes, sorted. */
    val seasons: List<Int> get() = episodes.map { it.season }.distinct().sorted()

    /** The key for one episode of this show. */
    fun film(ep: EpisodeRef): FilmKey =
        FilmKey.episode(ep.id, name, year, ep.season, ep.number, ep.title)

    /** The episode with this season and number, or null if there is none. */
    fun find(season: Int, number: Int): EpisodeRef? =
        episodes.firstOrNull { it.season == season && it.number == number }

    /**
     * Whether a subtitle belongs to this show: it must name an episode, and either its
     * stream is one of this show's episodes, or its title matches and the years agree
     * (an empty year on either side counts as agreeing).
     */
    fun owns(sub: OwnSub): Boolean {
        // An empty episode marks a subtitle that names no episode, so it never belongs to a show.
        val e = sub.episode
        if (e.isEmpty()) return false
        // A matching stream wins on its own, even when the title or year differ.
        if (episodes.any { "e:${it.id}" == sub.stream }) return true
        // An empty title never matches, even against a show whose normalised title is also empty.
        return sub.title.isNotEmpty() && sub.title == title &&
            (sub.year.isEmpty() || year.isEmpty() || sub.year == year)
    }
}
