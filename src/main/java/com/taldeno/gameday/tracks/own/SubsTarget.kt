package com.taldeno.gameday.tracks.own

/**
 * What the import page is adding subtitles to: a show or a film.
 */
sealed interface SubsTarget {
    val name: String

    /**
     * A TV show. [season] is null when it is not known which one.
     */
    data class Show(val show: ShowKey, val season: Int?, val playing: FilmKey? = null) : SubsTarget {
        override val name: String get() = show.name
    }

    /** A film. */
    data class Film(val film: FilmKey) : SubsTarget {
        override val name: String get() = film.name
    }

    companion object {
        /**
         * matchEntire requires the whole mark, lowercase only: "S2E4" or "s2e4 extra" give null.
         */
        private val EP = Regex("s(\\d+)e(\\d+)")

        /**
         * The target for what is playing, or [page] when nothing is.
         *
         * An episode of a known show becomes a [Show]; anything else playing becomes a [Film].
         */
        fun of(playing: FilmKey?, show: ShowKey?, page: SubsTarget?): SubsTarget? =
            when {
                // An empty episode mark means the playing item is not an episode, so it falls
                // through to Film even when a show is known.
                playing != null && show != null && playing.episode.isNotEmpty() ->
                    Show(show, seasonOf(playing.episode), playing)

                // A playing item wins over page, even when page is already a Show.
                playing != null -> Film(playing)
                else -> page
            }

        /** "s2e4" -> 2, or null when the mark is missing or malformed. */
        fun seasonOf(episode: String): Int? = EP.matchEntire(episode)?.groupValues?.get(1)?.toInt()

        /** "s2e4" -> 4. */
        fun numberOf(episode: String): Int? = EP.matchEntire(episode)?.groupValues?.get(2)?.toInt()
    }
}
