/*
 * Fast ASCII paths for cleaning and normalizing names, which hand the whole input to `Text.clean`
 * or `Text.norm` when a character leaves those paths. `cleanWithoutTags` treats spaces and tag
 * symbols as separators, collapsing each run into one space and dropping leading and trailing
 * ones. `norm` lowercases letters, keeps digits, drops apostrophes and combining marks, spells '&'
 * as "and", and turns every other character into a gap. It returns the tokens wrapped in single
 * spaces. Non-ASCII characters are NFKD-decomposed once each, and the result is cached in a map
 * shared by all callers; no entries are removed here.
 */
package com.taldeno.gameday.lineup

import com.taldeno.gameday.match.Text
import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap

/**
 * Allocation-light text cleanup for name/search normalization.
 */
internal object FastText {
    private val decompositions = ConcurrentHashMap<Char, String>()

    private fun plainAscii(s: CharSequence): Boolean {
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c.code !in 32..126) return false
            i++
        }
        return true
    }

    /** Drops tag characters and collapses spaces; non-ASCII input falls back to [Text.clean]. */
    fun cleanWithoutTags(name: String): String {
        val out = StringBuilder(name.length)
        var space = false
        for (c in name) when {
            // A separator only sets a flag, and the space is written before the next kept
            // character, so " A  B " becomes "A B".
            c == ' ' || isTag(c) -> space = true
            c.code in 32..126 -> {
                if (space && out.isNotEmpty()) out.append(' ')
                out.append(c)
                space = false
            }
            else -> return Text.clean(Names.superscripts.replace(name, " "))
        }
        return out.toString()
    }

    /**
     * Normalizes like [com.taldeno.gameday.match.Text.norm], with NFKD decomposition for
     * accents/compatibility characters; ASCII characters skip decomposition.
     */
    fun norm(s: String): String {
        val sb = StringBuilder(s.length + 8)
        var gap = false
        // The leading space acts as a sentinel, and the `sb.length > 1` check below skips a gap
        // before the first token; for example, "  Rock & Roll" gives " rock and roll ".
        sb.append(' ')

        fun emit(c: Char) {
            if (gap && sb.length > 1) sb.append(' ')
            gap = false
            sb.append(c)
        }

        fun token(c: Char) {
            when (c) {
                in 'a'..'z', in '0'..'9' -> emit(c)
                in 'A'..'Z' -> emit(c + 32)
                '\'' -> Unit
                '&' -> {
                    gap = true
                    emit('a'); emit('n'); emit('d')
                    gap = true
                }
                else -> gap = true
            }
        }

        for (c in s) {
            if (c.code <= 126) {
                token(c)
                continue
            }
            // A surrogate pair cannot be decomposed one char at a time, so the whole string is
            // normalized by `Text.norm` instead.
            if (c.isSurrogate()) return Text.norm(s)
            val decomposed = decomposed(c)
            for (part in decomposed) {
                // For example, 'é' decomposes to 'e' plus a combining accent; the accent is
                // dropped as a mark, so "Café" gives " cafe ".
                if (part.code <= 126) token(part)
                else if (part == '’' || isMark(part)) Unit
                else {
                    val lower = part.lowercaseChar()
                    // Decomposed parts that are still non-ASCII after lowercasing become gaps.
                    if (lower.code <= 126) token(lower) else gap = true
                }
            }
        }
        // Empty input, or input with only separators, returns one space rather than two.
        if (sb.length == 1) return " "
        sb.append(' ')
        return sb.toString()
    }

    private fun decomposed(c: Char): String = decompositions.getOrPut(c) {
        Normalizer.normalize(c.toString(), Normalizer.Form.NFKD)
    }

    private fun isMark(c: Char): Boolean {
        // `getType` returns an Int, which is narrowed here to compare it with `Character`'s Byte
        // category constants.
        val t = Character.getType(c).toByte()
        return t == Character.NON_SPACING_MARK || t == Character.COMBINING_SPACING_MARK ||
            t == Character.ENCLOSING_MARK
    }

    /**
     * Returns the index where trailing digits begin in a lowercase-letters-then-digits token, e.g.
     * "abc12" gives 3; "abc", "12" and "ab1c" each give -1.
     */
    fun lettersThenNumber(t: String): Int {
        var i = 0
        while (i < t.length && t[i] in 'a'..'z') i++
        if (i == 0 || i == t.length) return -1
        for (j in i until t.length) if (t[j] !in '0'..'9') return -1
        return i
    }

    private fun isTag(c: Char): Boolean = c in '\u02B0'..'\u02FF' || // spacing modifier letters
        c in '\u1D00'..'\u1DBF' ||                                  // phonetic extensions
        c in '\u2070'..'\u209F' ||                                  // superscripts and subscripts
        c == '\u2C7C' || c == '\u2C7D' || c == '²' || c == '³' || c == '¹' ||
        c == 'ɪ' || c == '◉' || c == '☼'
}
