package com.taldeno.gameday.search

import java.text.Normalizer
import java.util.Locale
import kotlin.ranges.IntRange
import kotlin.text.Regex

/**
 * Query-term highlighting for search results: finds the same normalised word-prefix matches
 * [GameSearch] ANDs together and returns their spans in the *original* (accented, cased) text, so
 * the UI can style them. Pure + headless.
 *
 * Trick: build a parallel normalised string (apostrophes dropped; each char Unicode-NFKD
 * decomposed, its combining marks stripped and lowercased; anything not an ASCII letter or digit
 * becomes a space) and record, for every char of it, the offset of the original char it came
 * from. Match terms against that and map the hits back through those offsets.
 */
object Highlight {
    /**
     * Matches runs of combining marks, which NFKD splits off from accented letters. Stripping them
     * leaves "é" as "e".
     */
    private val marks = Regex("\\p{M}+")

    fun ranges(text: String, query: String): List<IntRange> {
        val terms = GameSearch.words(query)
        // Uses GameSearch.words, so highlighted terms are exactly the words the search ANDed.
        if (terms.isEmpty() || text.isEmpty()) return emptyList()
        val sb = StringBuilder(text.length)
        val origIdx = ArrayList<Int>(text.length) // flat char index -> offset in `text`
        for (i in text.indices) {
            val c = text[i]
            // Drop apostrophes entirely so "we're" reads as one term ("were") rather than "we"+"re";
            // otherwise a query like "were" never matches "we're Live!" and nothing gets highlighted.
            if (c == '\'' || c == '\u2019') continue
            // NFKD may expand one char into several, e.g. a ligature into two letters. Each
            // resulting char records the same original offset i, so hay and origIdx stay the same
            // length.
            val base = Normalizer.normalize(c.toString(), Normalizer.Form.NFKD)
                .replace(marks, "")
                .lowercase(Locale.ROOT)
            for (k in base.indices) {
                // Non-ASCII leftovers and punctuation become spaces and act as word boundaries,
                // mirroring the prefix rule in GameSearch.
                val nc = base[k].let { if (it.isLetterOrDigit() && it.code < 0x80) it else ' ' }
                sb.append(nc)
                origIdx.add(i)
            }
        }
        val hay = sb.toString()
        val out = ArrayList<IntRange>()
        for (term in terms) {
            var from = 0
            while (true) {
                val pos = hay.indexOf(term, from)
                if (pos < 0) break
                if (pos == 0 || hay[pos - 1] == ' ') { // word-boundary start (every term is a prefix)
                    // Inclusive range in original offsets. An expanded char maps back to its
                    // single source char, so the span always covers whole original chars.
                    out.add(origIdx[pos]..origIdx[pos + term.length - 1])
                }
                // Advance by one rather than by term length, so overlapping hits are still found.
                from = pos + 1
            }
        }
        return merge(out)
    }

    private fun merge(ranges: List<IntRange>): List<IntRange> {
        val sorted = ranges.sortedBy { it.first }
        val out = ArrayList<IntRange>()
        for (r in sorted) {
            val last = out.lastOrNull()
            // Ranges that overlap or touch are fused: 0..2 and 3..5 become 0..5, so adjacent hits
            // style as one span.
            if (last != null && r.first <= last.last + 1) out[out.lastIndex] = last.first..maxOf(last.last, r.last)
            else out.add(r)
        }
        return out
    }
}
