package com.taldeno.gameday.tracks.own

import com.taldeno.gameday.tracks.Languages

/**
 * The decisions about imported subtitles: how they are grouped and labelled.
 *
 * Everything here is pure: strings and models in, strings and models out.
 */
object SubsShelf {
    /** The label shown when there are no files yet. */
    const val ADD = "Add subtitles"

    /**
     * The subtitles you own, gathered per season and language.
     *
     * Files without a season are left out.
     */
    fun groups(files: List<OwnSub>): List<Group> =
        files
            .filter { it.season != null }
            .groupBy { it.season!! to it.lang }
            .map { (group, seasonFiles) ->
                Group(
                    season = group.first,
                    lang = group.second,
                    files = seasonFiles.sortedBy { SubsTarget.numberOf(it.episode) ?: 0 },
                )
            }.sortedWith(compareBy({ it.season }, { -(it.files.maxOfOrNull { f -> f.added } ?: 0L) }))

    /**
     * The button's label: which languages are covered, and what that covers.
     *
     * For a film that is whether you own one file or several; for a show it is how many
     * episodes and seasons.
     */
    fun pageLabel(
        target: SubsTarget,
        files: List<OwnSub>,
    ): String {
        if (files.isEmpty()) return ADD
        // Languages with no name are dropped, so this can be empty even when files exist; the
        // labels below then fall back to a wording with no language.
        val languages = files.map { it.lang }.distinct().mapNotNull { Languages.name(it) }

        return when (target) {
            is SubsTarget.Film -> {
                val version = if (files.size > 1) "files" else "file"
                if (languages.isEmpty()) "Subtitles: your $version" else "Subtitles: ${languages.joinToString(", ")} (your $version)"
            }

            is SubsTarget.Show -> {
                // Files without a season are not counted, so a show whose files all lack one reads
                // "0 seasons".
                val seasons = files.mapNotNull { it.season }.distinct()
                // Counts distinct episode marks across all seasons and languages, so s1e1 in
                // English and French counts once.
                val episodes = episodesWord(files.map { it.episode }.distinct().size)
                val scope =
                    if (seasons.size == 1) "Season ${seasons[0]}, $episodes" else "${seasons.size} seasons, $episodes"
                (if (languages.isEmpty()) "Your subtitles" else languages.joinToString(", ")) + " · $scope"
            }
        }
    }

    /** "12 episodes", and "1 episode". */
    fun episodesWord(count: Int): String = if (count == 1) "1 episode" else "$count episodes"

    /** One season's subtitles in one language: "Season 1 · 12 episodes · English". */
    data class Group(
        val season: Int,
        val lang: String?,
        val files: List<OwnSub>,
    ) {
        /**
         * Distinct marks, so two files for the same episode count as one: 3 files over s1e1, s1e1,
         * s1e2 give 2.
         */
        val episodes: Int get() = files.map { it.episode }.distinct().size

        val label: String
            get() = listOfNotNull("Season $season", episodesWord(episodes), Languages.name(lang)).joinToString(" · ")
    }
}
