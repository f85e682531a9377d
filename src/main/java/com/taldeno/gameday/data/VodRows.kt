package com.taldeno.gameday.data

import com.taldeno.gameday.match.Text

/**
 * Builds browse rows from a VOD library: recently added, top rated, and one row per genre.
 * Genres come from the [VodTitle.genre] field.
 */
object VodRows {

    /** Default number of titles per row. */
    const val ROW = 40

    private val FILLER = setOf("movies", "movie", "films", "film", "series", "shows", "")

    /** Genre labels that are never offered as rows. */
    private val NOT_A_ROW = setOf("News", "Talk", "Soap", "Politics", "Podcast")

    /** Merged labels for two overlapping genre rows. */
    private val PAIRS = mapOf(
        setOf("Action", "Adventure") to "Action & Adventure",
        setOf("", "Fantasy") to "",
    )

    /** Genre terms and their synonyms → display labels. */
    private val GENRE_NAMES: Map<String, String> = buildMap {
        fun MutableMap<String, String>.addGenre(label: String, vararg synonyms: String) {
            put(Text.norm(label).trim(), label)
            synonyms.forEach { put(it, label) }
        }
        addGenre("Action")
        addGenre("Adventure", "adventures")
        addGenre("Animation", "animated", "anime")
        addGenre("Comedy", "comedies")
        addGenre("Crime")
        addGenre("Documentary", "documentaries", "docu", "docs")
        addGenre("Drama", "dram", "dramas")
        addGenre("Family")
        addGenre("Fantasy")
        addGenre("Horror")
        addGenre("Kids", "", "children")
        addGenre("Mystery", "mistery")
        addGenre("Romance", "romanc", "romantic")
        addGenre("", "", "scifi", "science fiction", "science")
        addGenre("Thriller", "thrillers", "suspense")
        addGenre("")
        addGenre("Western", "westerns")
        addGenre("History", "historical")
        addGenre("Musical", "musicals")
        addGenre("Music")
        addGenre("Reality")
        addGenre("News")
        addGenre("Talk")
        addGenre("Soap")
        addGenre("Politics")
        addGenre("Podcast")
    }

    /** Most recently added titles with a poster, newest first. */
    fun newest(titles: List<VodTitle>, limit: Int = ROW): List<VodTitle> =
        titles.asSequence()
            .filter { it.added > 0 && it.poster != null }
            .sortedByDescending { it.added }
            .take(limit)
            .toList()

    /**
     * Top-rated titles with a poster released in [year] or the ten years before it, rated from
     * 7.0 (movies) or 7.5 (series) up to 9.0. Titles with more than one copy are preferred when
     * there are at least half of [limit] of them. Sorted by rating, then copy count, then date added.
     */
    fun topRated(
        titles: List<VodTitle>,
        kind: VodKind,
        year: Int,
        limit: Int = ROW,
    ): List<VodTitle> {
        val floor = if (kind == VodKind.SERIES) 7.5 else 7.0
        val windowed = titles.filter { t ->
            val rating = t.rating ?: return@filter false
            val releaseYear = t.year?.toIntOrNull() ?: return@filter false
            // Whole-number ratings on movies are skipped.
            if (kind != VodKind.SERIES && rating == kotlin.math.floor(rating)) return@filter false
            rating >= floor && rating <= 9.0 && releaseYear in (year - 10)..year && t.poster != null
        }
        // Prefer titles with several copies when there are enough of them.
        val pool = windowed.filter { it.copies.size > 1 }
            .takeIf { it.size >= limit / 2 } ?: windowed
        return pool.sortedWith(
            compareByDescending<VodTitle> { it.rating }
                .thenByDescending { it.copies.size }
                .thenByDescending { it.added },
        ).take(limit)
    }

    /**
     * Up to [count] genre rows, largest first. A genre whose titles overlap an earlier row by at
     * least 75% (by title key) gets no row of its own; the earlier row is relabeled when [PAIRS]
     * has a merged label. Genres in [NOT_A_ROW] are skipped. Each row holds its newest [limit] titles.
     */
    fun genres(
        titles: List<VodTitle>,
        count: Int = 8,
        limit: Int = ROW,
    ): List<Pair<String, List<VodTitle>>> {
        val cells = mutableMapOf<String, MutableList<VodTitle>>()
        titles.forEach { t ->
            if (t.poster == null) return@forEach
            genresOf(t.genre).forEach { cells.getOrPut(it) { mutableListOf() }.add(t) }
        }
        val out = mutableListOf<Pair<String, List<VodTitle>>>()
        val keySets = mutableListOf<Set<String>>()
        for ((label, items) in cells.entries.sortedByDescending { it.value.size }) {
            if (out.size >= count) break
            if (label in NOT_A_ROW) continue
            val keys = items.mapTo(HashSet()) { it.key }
            val dupOf = keySets.indexOfFirst { set -> keys.count { it in set } >= keys.size * 0.75 }
            if (dupOf >= 0) {
                val pair = PAIRS[setOf(out[dupOf].first, label)]
                if (pair != null) out[dupOf] = pair to out[dupOf].second
                continue
            }
            out.add(label to items.sortedByDescending { it.added }.take(limit))
            keySets.add(keys)
        }
        return out
    }

    /**
     * Labels from a genre field (see [GENRE_NAMES]). Multiple genres yield
     * multiple labels; unknown terms are ignored.
     */
    fun genresOf(field: String?): List<String> {
        if (field.isNullOrBlank()) return emptyList()
        return field.split(*charArrayOf())
            .mapNotNull { GENRE_NAMES[Text.norm(it).trim()] }
            .distinct()
    }

    /**
     * Genre label for a category name, or null. Filler words (movies, series…) are dropped
     * first; what remains must be exactly a genre term or two genre terms joined by "and".
     */
    fun genreCategory(title: String): String? {
        val words = Text.norm(title).trim().split(*charArrayOf())
            .filter { it.isNotEmpty() && it !in FILLER }
        if (words.isEmpty()) return null
        val rest = words.joinToString(" ")
        GENRE_NAMES[rest]?.let { return it }
        // A two-genre compound earns a label too ("Action and Thriller" → "Action & Thriller").
        val halves = rest.split(" and ").map { it.trim() }
        if (halves.size == 2) {
            if (halves.any { it !in GENRE_NAMES }) return null
            return halves.joinToString(" & ") { GENRE_NAMES.getValue(it) }
        }
        return null
    }

}
