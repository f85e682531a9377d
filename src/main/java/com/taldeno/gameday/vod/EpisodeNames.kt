package com.taldeno.gameday.vod

import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.match.Text
import com.taldeno.gameday.naming.VodNaming

/**
 * Turns the name a provider stores for an episode into the season, the episode number and the
 * episode title.
 *
 * Providers mix the show name, the season/episode marker and the actual title in one string, and
 * in different orders, for example:
 *
 * ```
 * Mike & Molly - S01 E01 - Hello, Molly
 * Mr.Mayor.1x01.PILOT.XviD-2HD
 * S04 E04 Men of Letters
 * Episode 1 - The Wicked Queen
 * 101. Pilot
 * ```
 *
 * Every known marker is tried first; without one, the show name and a leading episode number are
 * stripped instead. Titles that only repeat the episode number, or only name the show, are dropped.
 */
object EpisodeNames {

    /**
     * What could be read from one raw episode name. Every field is optional because a row may carry
     * only the title, or only the marker.
     */
    data class Read(
        val season: Int? = null,
        val number: Int? = null,
        val title: String? = null,
    )

    /** The title shown when no episode title is known. */
    fun fallback(number: Int): String = "Episode $number"

    /** Whether [title] carries no more information than the number already shown. */
    fun isFallback(title: String, number: Int): Boolean =
        title.isBlank() || title == fallback(number)

    fun read(raw: String, show: String): Read {
        // Zero-width and soft-hyphen characters go first, before any regex runs, so that one
        // hidden inside `S01E01` cannot split the marker.
        val text = INVISIBLE.replace(Text.clean(raw), "").trim()
        // Scene releases write "Show.Name.S01E01.Title" with dots or underscores in place of
        // spaces. Only a string without any spaces is treated that way, so dotted words in a
        // spaced title are left alone.
        val dotted = " " !in text && (text.count { it == '.' } >= 2 || "_" in text)
        val s = if (dotted) text.replace('.', ' ').replace('_', ' ').trim() else text

        // The markers are tried in order and the first match wins, so `S01E02` is preferred over a
        // `1x02` later in the same string.
        for (marker in MARKERS) {
            val m = marker.find(s) ?: continue
            val season = m.groupValues[1].toIntOrNull()
            val number = m.groupValues[2].toIntOrNull()
            // The title is everything after the marker. Whatever comes before it, usually the show
            // name, is dropped.
            val title = s.substring(m.range.last + 1)
            return Read(season, number, tidy(title, show, scenic = dotted))
        }

        // No marker: strip the show name, then read a leading episode number if there is one.
        var rest = withoutShow(s, show)
        // `Episode 7 - X` must be tried as an episode marker before the plain list number, which
        // needs punctuation after the digits.
        val lead = LEADING_EPISODE.find(rest) ?: LEADING_NUMBER.find(rest)
        val number = lead?.groupValues?.get(1)?.toIntOrNull()
        if (lead != null) rest = rest.substring(lead.range.last + 1)
        return Read(null, number, tidy(rest, show, scenic = dotted))
    }

    /**
     * Reads every name of a list. A title that appears on at least two episodes and on more than
     * half of them is not an episode title, so it is removed from those episodes.
     */
    fun readAll(raws: List<String>, show: String): List<Read> {
        val reads = raws.map { read(it, show) }
        // The threshold is counted against all reads, including those without a title. With 4
        // names and `Pilot` on 3 of them, 3 >= 2 and 6 > 4, so it is removed. With 2 names sharing
        // one title, 2 >= 2 and 4 > 2, so it is removed as well.
        val counts = reads.mapNotNull { it.title?.let(Text::norm) }
            .groupingBy { it }.eachCount()
            .filterValues { it >= 2 && it * 2 > reads.size }
        if (counts.isEmpty()) return reads
        return reads.map { read ->
            val title = read.title ?: return@map read
            if (Text.norm(title) in counts) read.copy(title = null) else read
        }
    }

    /**
     * Whatever of [text] survives the marker, the show name and the release tags, or `null` when
     * nothing usable is left.
     */
    private fun tidy(text: String, show: String, scenic: Boolean): String? {
        // The trailing edge pattern leaves `.` out, so a title ending in an abbreviation keeps its
        // dot.
        var t = EDGES.replace(text, "")
        t = withoutShow(t, show)
        // The marker is followed by a separator, which this leaves in front of the title.
        LEADING_EPISODE.find(t)?.let { t = EDGES.replace(t.substring(it.range.last + 1), "") }
        // Everything from the first release tag on is cut; what precedes it is the title.
        val junk = if (scenic) SCENE_JUNK else FILE_JUNK
        // Everything from the first tag on is dropped: `Pilot 720p HDTV` becomes `Pilot`. A tag at
        // the very start leaves an empty title, which then reads as null.
        junk.find(t)?.let { t = t.substring(0, it.range.first) }
        // The pattern is anchored at the end and repeated, so trailing groups such as `(2019) [x]`
        // go together. Brackets in the middle stay.
        t = t.replace(TAGS, "")
        t = EDGES.replace(t, "")
        t = t.replace(Regex("\\s+"), " ").trim()
        // `12`, `E05` or `Episode 5` only repeat the number, so they give no title.
        if (t.isEmpty() || ONLY_NUMBER.matches(t)) return null
        // A title that only names the show is no episode title.
        if (sameShow(t, show)) return null
        return t
    }

    /**
     * [text] without the [show] name leading it.
     *
     * The name is looked for before a separator, and otherwise as the leading words when the rest
     * starts with an episode marker or a digit.
     */
    private fun withoutShow(text: String, show: String): String {
        if (show.isBlank()) return text
        // A text that is nothing but the show name leaves an empty string, which callers turn into
        // a null title.
        if (sameShow(text, show)) return ""
        for (sep in SEPARATOR.findAll(text)) {
            // The separators are tried from left to right. The first prefix equal to the show
            // wins.
            if (sameShow(text.substring(0, sep.range.first), show)) {
                return text.substring(sep.range.last + 1).trim()
            }
        }
        val words = text.split(' ').filter { it.isNotEmpty() }
        // The cut starts at one word and stops before the last one, so neither the show part nor
        // the rest is ever empty.
        for (cut in 1 until words.size) {
            // The rest must begin with an episode marker or a number; any other word in front of
            // it belongs to the title, not to the show name.
            val rest = words.drop(cut).joinToString(" ")
            // A show name alone is not enough to cut. Without a marker or digit after it, the
            // words may be the start of the title.
            val marksTheTitle = LEADING_EPISODE.containsMatchIn(rest) || rest.firstOrNull()?.isDigit() == true
            if (marksTheTitle && sameShow(words.take(cut).joinToString(" "), show)) return rest
        }
        return text
    }

    /**
     * Whether [a] is the show named by [show], compared in normalized form, raw and after both
     * [VodItem] and [VodNaming] title cleaning.
     *
     * Exact equality only — a name-like fragment of the title must not be mistaken for the show.
     */
    private fun sameShow(a: String, show: String): Boolean {
        // A blank show or fragment never matches, so an empty show name cannot swallow any title.
        if (show.isBlank() || a.isBlank()) return false
        val names = setOf(
            Text.norm(show),
            Text.norm(VodItem.cleanTitle(show)),
            Text.norm(VodNaming.cleanTitle(show)),
        )
        // Both sides are compared in every cleaned form, so a show name and a fragment cleaned
        // differently still match.
        return Text.norm(a) in names || Text.norm(VodItem.cleanTitle(a)) in names ||
            Text.norm(VodNaming.cleanTitle(a)) in names
    }

    private val INVISIBLE = Regex("[\\u200B-\\u200F\\u2060\\uFEFF\\u00AD]")
    // Season/episode markers, each with the season in group 1 and the episode in group 2:
    // `S01E02` (also `S1 E2`, `S01.E02`, multi-episode `S01E02-E03`), `1x02` and
    // `Season 1 Episode 2`.
    private val MARKERS = listOf(
        Regex("(?<![A-Za-z0-9])S(\\d{1,3})\\s*[._ -]?\\s*E(\\d{1,4})(?:\\s*[-&]?\\s*E\\d{1,4})*(?![0-9])", RegexOption.IGNORE_CASE),
        Regex("(?<![A-Za-z0-9])(\\d{1,2})x(\\d{2,3})(?![A-Za-z0-9])", RegexOption.IGNORE_CASE),
        Regex("\\bSeason\\s*(\\d{1,3})\\s*[,.:-]?\\s*Episode\\s*(\\d{1,4})\\b", RegexOption.IGNORE_CASE),
    )
    // `E07 Made News` yields episode 7 and the title, the same as `Episode 7 Made News`. The
    // number must not run into a letter or digit, so `E4merson` is not read as a marker.
    private val LEADING_EPISODE = Regex("^(?:Episode|Ep\\.?|E)\\s*(\\d{1,4})(?![0-9A-Za-z])\\s*[-–—:.|)]?\\s*", RegexOption.IGNORE_CASE)
    // A plain list number followed by punctuation and a space — `2. Title`, `101. Pilot`.
    private val LEADING_NUMBER = Regex("^(\\d{1,3})\\s*[-–—:.)|]\\s+")
    private val ONLY_NUMBER = Regex("^(?:(?:Episode|Ep\\.?|E)\\s*)?\\d+$", RegexOption.IGNORE_CASE)
    // A separator between the show name and the episode title: a dash or bar with spaces on both
    // sides, or a colon followed by a space.
    private val SEPARATOR = Regex("\\s*(?:\\s[-–—|]\\s|:\\s)\\s*")
    // Separators and punctuation left at the edges once a marker has been cut out.
    private val EDGES = Regex("^[\\s\\-–—:|.,_]+|[\\s\\-–—:|,_]+$")
    // Quality and codec tags in file names; the title ends where the first of them begins.
    private val FILE_JUNK = Regex("\\s*[\\[(]?\\b(2160p|1080p|720p|480p|x264|x265|h\\.?26[45]|HEVC|WEB-?DL|WEBRip|HDTV|BluRay|BRRip)\\b", RegexOption.IGNORE_CASE)
    // The wider tag set of scene release names: `Show.Name.S10E01.Title.720p.WEB.x264`.
    private val SCENE_JUNK = Regex(
        "\\s*\\b(2160p|1080p|720p|480p|4K|UHD|x264|x265|h ?26[45]|HEVC|WEB-?DL|WEBRip|WEB|HDTV|" +
            "BluRay|BRRip|AMZN|DSNP|HMAX|ATVP|NF|DDP?\\d?|AAC\\d?|PROPER|REPACK|iNTERNAL)\\b",
        RegexOption.IGNORE_CASE,
    )
    private val TAGS = Regex("(\\s*\\((19|20)\\d\\d\\)|\\s*\\([A-Z]{2,3}\\)|\\s*\\[[^\\]]*\\])+\\s*$")
}
