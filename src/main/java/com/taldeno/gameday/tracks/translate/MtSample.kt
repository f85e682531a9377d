/*
 * Turns a list of translatable languages into sample subtitle pages. [pages] calls [words], which
 * puts preferred languages first, sets right-to-left native names aside, groups the rest by the
 * script of their first letter and keeps one non-ASCII name per group. [pages] then cuts those
 * names into pages under the English line, and every page gets the same right-to-left line.
 */
package com.taldeno.gameday.tracks.translate

import java.text.Normalizer

/**
 * The sample sentence, shown in English and then in the native names of the translatable languages,
 * one per script.
 */
object MtSample {
    const val ENGLISH = "Subtitles look like this."

    /** How many sample sentences share a page. */
    const val PER_PAGE = 5

    /**
     * One sample per non-Latin script in use, plus the right-to-left samples apart.
     *
     * This is simple, not perfect: a script test, with no dictionary and no smarts.
     *
     * Languages whose code is in [first] are taken first, ahead of the list order. The active
     * translation target should be listed there, so when two languages share a script bucket, the one being
     * translated into is the one shown rather than an arbitrary pick.
     *
     * Within a script we otherwise take the one with the most combining marks; the first wins ties.
     */
    fun words(languages: List<MtLanguage>, first: Set<String> = emptySet()): Pair<List<String>, List<String>> {
        // Languages in [first] go ahead of the rest; each group keeps its original order.
        val ordered = languages.filter { it.code in first } + languages.filter { it.code !in first }
        // Right-to-left languages are not bucketed by script; their native names are collected apart.
        val rtl = ordered.filter { it.rtl }.map { it.native }.distinct()
        // A LinkedHashMap keeps buckets in the order their script first appears in [ordered], so
        // the scripts of preferred languages come out first.
        val buckets = LinkedHashMap<String, MutableList<MtLanguage>>()
        ordered.filter { !it.rtl }.forEach { l -> buckets.getOrPut(scriptOf(l)) { mutableListOf() }.add(l) }
        val examples = buckets.values.mapNotNull { list ->
            // A language in [first] wins its script outright; otherwise the one with the most marks.
            val l = list.firstOrNull { it.code in first }
                ?: list.maxBy { marks(it.native) } // first wins ties
            // Any char above 0x7F keeps the pick, so a Latin-script name with one accented letter
            // survives, while a plain-ASCII pick yields null and mapNotNull drops that whole
            // bucket.
            l.native.takeIf { it.any { c -> c.code > 0x7F } } // skip pure-ASCII renderings
        }
        // Separate Han buckets can pick identical native names, and distinct collapses them to
        // one.
        return examples.distinct() to rtl
    }

    /**
     * The pages to flip through, covering all of the translatable languages.
     *
     * Each page is the English line followed by up to [PER_PAGE] samples joined with a dot. The second value of
     * every page is the right-to-left samples joined the same way, or null if there are none. With no
     * non-Latin samples there is a single page with the English line alone.
     */
    fun pages(
        languages: List<MtLanguage>,
        first: Set<String> = emptySet(),
    ): List<Pair<String, String?>> {
        val (sentences, rtl) = words(languages, first)
        val rtlLine = rtl.takeIf { it.isNotEmpty() }?.joinToString(" \u00B7 ")
        // Even with no samples one page is returned, and it still carries the right-to-left line
        // if there is one.
        if (sentences.isEmpty()) return listOf(ENGLISH to rtlLine)
        // For example, 12 samples chunk into 5, 5 and 2, which gives three pages that all share
        // the same rtlLine.
        return sentences.chunked(PER_PAGE).map { it -> "$ENGLISH\n${it.joinToString(" \u00B7 ")}" to rtlLine }
    }

    /**
     * The script name of the first letter, except Han is told apart per language, so languages written
     * in Han each get their own bucket. Names with no letter count as LATIN.
     */
    private fun scriptOf(l: MtLanguage): String {
        val cps = l.native.codePoints().toArray()
        // Digits, spaces and punctuation are skipped, and only the first letter decides the
        // script.
        val script = cps.firstOrNull { Character.isLetter(it) }?.let { Character.UnicodeScript.of(it) }
            ?: return "LATIN"
        return if (script == Character.UnicodeScript.HAN) "HAN-" + l.code else script.name
    }

    /** How many combining marks a string carries once decomposed. */
    private fun marks(s: String): Int =
        Normalizer.normalize(s, Normalizer.Form.NFD).count { Character.getType(it).toByte() == Character.NON_SPACING_MARK }
}
