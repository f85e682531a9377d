/*
 * Sorts playlist entries into live channels, movies and series episodes, and splits episode titles
 * into show, season, number and the remaining text. kind() checks signals in a fixed order: URL
 * path segments, a season/episode tag in the name, words in the group title, then file extension
 * and duration. episode() and kind() both use two private scanners, one for "S03E04" tags and one
 * for "3x07" tags, which return the tag's span and its numbers. showKey() turns a show name into a
 * key, so episodes whose names differ only in case or separators are grouped into one series.
 */
package com.taldeno.gameday.data

import java.util.Locale

/** Heuristics to split a playlist into Movies / Series / Live. */
object PlaylistVod {
    enum class Kind { LIVE, MOVIE, EPISODE }

    data class Ep(val show: String, val season: Int, val number: Int, val rest: String) {
        /** Normalized show name, for grouping episodes into a series. */
        val key: String get() = showKey(show)
    }

    private val fileExts = setOf("", "", "", "", "", "", "", "", "", "", "")
    private val liveExts = setOf("", "")

    fun kind(e: M3u.Entry): Kind = kind(e.name, e.url, e.group, e.durationSecs)

    /**
     * Order matters. A path segment decides at once, then an SxxEyy tag, then series words in the
     * group, then a file extension or positive duration, then a bare NxN tag, then movie words;
     * anything left is LIVE. For example, "Show 2x05" with no marker path, zero duration and an
     * extension in neither set becomes EPISODE through the NxN branch.
     */
    fun kind(name: String, url: String, group: String, durationSecs: Long): Kind {
        val path = pathLower(url)
        when {
            "/series/" in path -> return Kind.EPISODE
            "/movie/" in path -> return Kind.MOVIE
        }
        val live = "/live/" in path
        val ext = path.substringAfterLast('/').substringAfterLast('.', "")
        val liveLike = live || ext in liveExts

        // Group words are uppercased so they match the uppercase entries in seriesWords and
        // movieWords.
        val words = if (group.isEmpty()) emptySet() else group.uppercase().split(nonLetters).toSet()
        val seriesGroup = words.any { it in seriesWords }
        val number = if (!live) findSeasonEpisodeTag(name) else null
        // An NxN tag is weaker than an SxxEyy tag: it counts only when the entry isn't live-like,
        // while an SxxEyy tag counts on any path without "/live/".
        val numbered = number != null || (!liveLike && findNumberXNumberTag(name) != null)

        if (number != null) return Kind.EPISODE // "S03E04" is decisive on its own
        if (!liveLike && seriesGroup) return Kind.EPISODE
        return when {
            // A positive duration only counts for entries that don't look live.
            ext in fileExts || durationSecs > 0L && !liveLike ->
                if (numbered) Kind.EPISODE else Kind.MOVIE
            !liveLike && numbered -> Kind.EPISODE
            !liveLike && words.any { it in movieWords } -> Kind.MOVIE
            else -> Kind.LIVE
        }
    }

    fun episode(name: String): Ep? {
        val tag = findSeasonEpisodeTag(name) ?: findNumberXNumberTag(name) ?: return null
        val show = name.substring(0, tag.start).trim().trimEnd(*showTrail).trim()
        val rest = name.substring(tag.end).trim().trimStart(*showTrail).trim()
        return Ep(show.ifEmpty { name.trim() }, tag.season, tag.number, rest)
    }

    private class Match(val start: Int, val end: Int, val season: Int, val number: Int)

    /** Lowercased host-stripped URL path. */
    private fun pathLower(url: String): String {
        val start = url.indexOf("://").let { if (it < 0) 0 else url.indexOf('/', it + 3).also { p -> if (p < 0) return "" } }
        val end = url.indexOfAny(charArrayOf(), start).let { if (it < 0) url.length else it }
        return url.substring(start, end).lowercase()
    }

    /** `S03E04` — up to 4 digits each for season and episode. */
    private fun findSeasonEpisodeTag(s: String): Match? {
        // The scanner matches an S at a word start, 1–4 season digits, at most one space, dot or
        // underscore, an E, and 1–4 episode digits. "Show.s2.e10" gives season 2 and episode 10,
        // with a span from index 5 to 11.
        for (i in s.indices) {
            if (s[i] != 'S' && s[i] != 's') continue
            // A letter or digit before the S means it sits inside a word, so it is skipped.
            if (i > 0 && s[i - 1].isLetterOrDigit()) continue
            var j = i + 1
            val sd = j
            while (j < s.length && j - sd < 4 && s[j].isDigit()) j++
            if (j == sd) continue
            val season = s.substring(sd, j).toInt()
            if (j < s.length && (s[j] == ' ' || s[j] == '.' || s[j] == '_')) j++
            if (j >= s.length || (s[j] != 'E' && s[j] != 'e')) continue
            j++
            val nd = j
            while (j < s.length && j - nd < 4 && s[j].isDigit()) j++
            if (j == nd) continue
            if (j < s.length && s[j].isDigit()) continue // more than 4 episode digits → not a tag
            return Match(i, j, season, s.substring(nd, j).toInt())
        }
        return null
    }

    /** `3x07` — 2 or 3 digits after the x, with no letters or digits around the tag. */
    private fun findNumberXNumberTag(s: String): Match? {
        for (i in s.indices) {
            if ((s[i] != 'x' && s[i] != 'X') || i <= 0 || !s[i - 1].isDigit()) continue
            var ss = i - 1
            // The scanner steps back at most one more digit, so the season has 1 or 2 digits. In
            // "123x45" this stops at index 1, and the leading '1' then fails startOk.
            while (ss > 0 && s[ss - 1].isDigit() && i - ss < 2) ss--
            var j = i + 1
            val nd = j
            while (j < s.length && s[j].isDigit() && j - nd < 3) j++
            val startOk = ss == 0 || !s[ss - 1].isLetterOrDigit()
            val endOk = j == s.length || !s[j].isLetterOrDigit()
            // "Show 3x07" gives season 3 and episode 7. "3x7" is rejected because it has fewer
            // than 2 episode digits.
            if (j - nd < 2 || !startOk || !endOk) continue
            return Match(ss, j, s.substring(ss, i).toInt(), s.substring(nd, j).toInt())
        }
        return null
    }

    private val nonLetters = Regex("")
    private val nonWord = Regex("")
    private val showTrail = charArrayOf()
    private val movieWords = setOf("", "MOVIE", "MOVIES", "FILM", "FILMS", "CINEMA")
    private val seriesWords = setOf("SERIES", "SERIE", "SHOWS")

    fun showKey(show: String): String = show.lowercase().split(nonWord).filter { it.isNotEmpty() }.joinToString(" ")
}
