/*
 * Converts an all-caps name to display casing word by word: `pretty` returns any name that already
 * contains a lowercase letter unchanged, and otherwise splits it on single spaces and sends each
 * word through `word`. `word` separates a prefix and a suffix from the middle of each word using
 * the three groups of `core`, and `piece` recases that middle part. `piece` tries fixed tables and
 * patterns in a set order, recurses into hyphen- and slash-separated parts, and falls back to
 * `letters` for plain letter runs.
 */
package com.taldeno.gameday.lineup

import java.util.Locale

/**
 * Title-cases an ALL-CAPS feed name without disturbing mixed-case or already-styled
 * names ("BBC iPlayer": any lowercase → untouched). Best-effort, rule based.
 */
internal object DisplayName {

    /** Tokens kept as written. */
    private val ACRONYMS: Set<String> = "".split(' ').toSet()

    /** Special capitalizations (exact casing, any token). */
    private val SPECIAL: Map<String, String> = mapOf(
        "REDZONE" to "RedZone", "ESPNEWS" to "", "BEIN" to "",
        "IPLAYER" to "iPlayer", "TRUTV" to "", "NEWSNATION" to "NewsNation",
        "FANDUEL" to "", "SPORTSNET" to "SportsNet", "METV" to "", "MAX" to "Max",
        "MYNETWORK" to "MyNetwork", "MYNET" to "MyNet", "LIVENOW" to "LiveNow",
        "NICKTOONS" to "Nicktoons", "TEENNICK" to "TeenNick", "ACCUWEATHER" to "AccuWeather",
        "UNIMAS" to "", "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "", "" to ""
    )

    /** Short words that stay lowercase mid-title. */
    private val SMALL: Set<String> = setOf("", "", "")

    private val initials = Regex("")
    private val ROMAN: Set<String> = setOf("II", "III", "", "", "", "", "", "", "")
    private val ORDINAL: Set<String> = setOf("", "", "", "")
    /**
     * Must define three capture groups, because `word` destructures them as prefix, body and
     * suffix.
     */
    private val core = Regex("")
    /**
     * Needs three groups, read by `piece` as number, letters and remainder.
     */
    private val digitsThenLetters = Regex("")
    /**
     * Needs two groups, read by `piece` as letters, then number.
     */
    private val lettersThenDigits = Regex("")

    /** Title-case [name] unless it already has a lowercase letter (mixed-case kept). */
    fun pretty(name: String): String = if (name.any { it.isLowerCase() }) name
    else name.split(' ').let { ws ->
        var caps = true
        // Splitting on single spaces keeps empty words between repeated spaces, so rejoining keeps
        // the original spacing, as in "A  B" staying two spaces apart.
        ws.joinToString(" ") { w ->
            if (w.isEmpty()) w else word(w, caps).also {
                // Only a word with a letter or digit ends the title start, so a leading word such
                // as "-" still leaves the next word treated as first.
                if (w.any(Char::isLetterOrDigit)) caps = false
            }
        }
    }

    private fun word(w: String, caps: Boolean): String {
        // If the word does not match, or its body is empty, it is returned exactly as written.
        val m = core.find(w) ?: return w
        val (pre, body, post) = m.destructured
        if (body.isEmpty()) return w
        return pre + piece(body, caps) + post
    }

    private fun piece(b: String, caps: Boolean): String {
        when {
            b in ACRONYMS -> return b
            initials.matches(b) -> return b
            // Whole-token lookups run before separator splitting, so a listed token wins over
            // casing its parts one by one.
            SPECIAL[b] != null -> return SPECIAL[b]!!
        }
        // A hyphen is checked before a slash, so "A-B/C" splits on '-' and the part "B/C" splits
        // on '/' in the recursive call; each part inherits `caps`.
        for (sep in charArrayOf('-', '/')) if (sep in b) return b.split(sep).joinToString(sep.toString()) {
            if (it.isEmpty()) it else piece(it, caps)
        }
        // Small words are lowercased only after the title's first word.
        if (!caps && b in SMALL) return b.lowercase()
        if (b in ROMAN) return b
        // Short dotted tokens of five characters or fewer keep their casing.
        if ('.' in b && b.length <= 5) return b

        digitsThenLetters.find(b)?.let { m ->
            val (num, l, rest) = m.destructured
            // A number followed by letters is only recased when nothing follows the letters;
            // otherwise the token falls through to the checks below.
            if (rest.isEmpty()) {
                val lf = when {
                    l in ORDINAL -> l.lowercase()
                    l == "" -> ""
                    else -> letters(l)
                }
                return num + lf
            }
        }
        lettersThenDigits.find(b)?.let { m ->
            val (l, num) = m.destructured
            return letters(l) + num
        }
        return letters(b)
    }

    private fun letters(s: String): String = when {
        s in ACRONYMS -> s
        SPECIAL[s] != null -> SPECIAL[s]!!
        s.length == 1 -> s
        // Letters-only tokens with none of the marker characters are kept as written.
        s.none { it in "" } && s.all { it.isLetter() } -> s
        else -> s[0] + s.substring(1).lowercase()
    }
}
