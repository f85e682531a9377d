package com.taldeno.gameday.tracks.own

import com.taldeno.gameday.match.Text

/**
 * Key of one video: `stream` is its id, `title` the normalised title, `episode` the season/episode
 * code. `name` keeps the original title and `detail` a readable season/episode line.
 */
data class FilmKey(
    val stream: String,
    val title: String,
    val year: String = "",
    val episode: String = "",
    val name: String = "",
    val detail: String = "",
) {
    companion object {
        /**
         * Trims after normalising so keys compare without edge whitespace.
         */
        fun norm(title: String) = Text.norm(title).trim()

        /**
         * The "m:" and "e:" prefixes keep movie and episode streams distinct when their numeric
         * ids match.
         */
        fun movie(id: Long, title: String, year: String?) =
            FilmKey("m:$id", norm(title), year.orEmpty(), name = title)

        /**
         * Season 2, number 5 gives episode "s2e5" and detail "S2 E5"; a blank episode title adds
         * no separator or suffix.
         */
        fun episode(episodeId: Long, show: String, year: String?, season: Int, number: Int, episodeTitle: String) =
            FilmKey(
                "e:$episodeId",
                norm(show),
                year.orEmpty(),
                "s${season}e$number",
                name = show,
                detail = "S$season E$number" + if (episodeTitle.isNotBlank()) "  ·  $episodeTitle" else "",
            )
    }
}
