package com.taldeno.gameday.sports.tennis

import com.taldeno.gameday.match.Text
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * The court a match is played on (or which coverage the channel carries), read out of free text.
 * The key groups each listing into one court; the rank orders them for the sort, lowest first, with the
 * main coverage ahead of every court and unknown courts after every known one.
 */
object Courts {

    /**
     * Rank is the sort position, lowest first; key groups listings of one court.
     */
    data class Court(
        val key: String,
        val name: String,
        val rank: Int,
        /** The court-agnostic main-coverage channel (rendered "Main coverage"). */
        val main: Boolean = false,
        /** The multiview / "All courts" channel (rendered "Multiview"). */
        val multi: Boolean = false,
    )

    private class Named(val pattern: Regex, val name: String, val rank: Int)

    // Ordered: the first pattern that matches wins. The rank buckets are ×100 so a numeric suffix keeps
    // "court 2" ahead of "court 9" within the same bucket.
    private val NAMED = listOf(
        // Australian Open
        Named(Regex(" rod laver( arena)? "), "Rod Laver Arena", 0),
        Named(Regex(" margaret court( arena)? "), "Margaret Court Arena", 1),
        Named(Regex(" john cain( arena)? "), "John Cain Arena", 2),
        Named(Regex(" kia arena "), "Kia Arena", 3),
        // Plain "chatrier"/"lenglen" also match without "court".
        Named(Regex(" (court )?philippe chatrier | chatrier "), "Philippe-Chatrier", 0),
        Named(Regex(" (court )?suzanne lenglen | lenglen "), "Suzanne-Lenglen", 1),
        Named(Regex(" (court )?simonne mathieu "), "Simonne-Mathieu", 2),
        Named(Regex(" arthur ashe( stadium)? "), "Arthur Ashe", 0),
        Named(Regex(" louis armstrong( stadium)? "), "Louis Armstrong", 1),
        Named(Regex(" court ra[i]?nier( iii| 3)? "), "Court Rainier III", 0),
        Named(Regex(" manolo santana "), "Manolo Santana", 0),
        Named(Regex(" arantxa sanchez "), "Arantxa Sánchez", 1),
        Named(Regex(" campo centrale "), "Campo Centrale", 0),
        Named(Regex(" (stadio )?pietrangeli "), "Pietrangeli", 2),
        Named(Regex(" butch buchholz "), "Butch Buchholz", 1),
        Named(Regex(" stadium ([1-3]) "), "Stadium $1", 0),
        Named(Regex(" (centre|center|central) court | court central "), "Centre Court", 0),
        Named(Regex(" stadium court "), "Stadium Court", 0),
        // "no 3 court" / "court no3": named and ranked by the number.
        Named(Regex(" (no ?([1-9]) court|court no ?([1-9])) "), "No.#", 1),
        // Generic numbered courts (rank buckets ×100).
        Named(Regex(" show ?court ?([0-9]{1,2}) "), "Show Court $1", 2),
        Named(Regex(" show ?court "), "Show Court", 2),
        // "grandstand 3" / "grand stand".
        Named(Regex(" grand ?stand ?([0-9]{1,2}) "), "Grandstand $1", 3),
        Named(Regex(" grand ?stand "), "Grandstand", 3),
        // Numbered courts, e.g. "court 11".
        Named(Regex(" court ([0-9]{1,2}) "), "Court $1", 10),
    )

    // A bare "(Stadium)" with no number is read as the stadium court.
    private val STADIUM_ALONE = Regex("""\(\s*stadium\s*\)""", RegexOption.IGNORE_CASE)
    private val MULTI = Regex(" (multi ?view|multi ?court|multi ?screen|all courts) ")
    // The court-agnostic main coverage channels, ranked ahead of every court.
    private val MAIN = Regex(" (huvudsandning|hovedsending|hovedsendelse|main coverage|early round coverage|main broadcast|world feed) ")

    /** Reads the court out of free text (row title / match name / channel), or null if there's none. */
    fun read(text: String): Court? {
        // Every pattern needs a space on both sides, so this relies on the normalized text being
        // padded and lower-case.
        val norm = Text.norm(text)
        // Main coverage is checked before every court, so a channel naming both still ranks first,
        // at -1.
        if (MAIN.containsMatchIn(norm)) return Court("main", "Main coverage", -1, main = true)
        // Multiview ranks 100, level with the bucket-1 courts and ahead of the later buckets.
        if (MULTI.containsMatchIn(norm)) return Court("multiview", "Multiview", 100, multi = true)
        for (named in NAMED) {
            val m = named.pattern.find(norm) ?: continue
            val name = if (named.name == "No.#") {
                // Only one alternative of the pattern matched, so its number sits in group 2 for
                // "no 3 court" or group 3 for "court no3".
                val num = m.groupValues[2].ifEmpty { m.groupValues[3] }
                "No.$num Court"
            } else if ("$1" in named.name) {
                // re-derive the court number from whichever group matched, rather than keeping the
                // literal "$1" placeholder of the raw rule.
                val group = m.groupValues.drop(1).first { it.isNotEmpty() && it.all { ch -> ch.isDigit() } }
                // Leading zeros are dropped so "court 07" and "court 7" produce the same name and
                // key; a digit group of only zeros would become empty.
                named.name.replace("$1", group.trimStart('0'))
            } else named.name
            // Adds the first number in the name to the bucket, e.g. "Court 11" with rank 10 gives
            // 10*100+11 = 1011, and a name with no digits adds 0.
            val num = Regex("""\d+""").find(name)?.value.orEmpty().toIntOrNull() ?: 0
            // The key is the normalized display name, so different spellings that resolve to one
            // name share a key.
            return Court(Text.norm(name).trim(), name, named.rank * 100 + num)
        }
        // This runs on the raw text, since the parentheses are matched here and the case is
        // ignored by the pattern.
        if (STADIUM_ALONE.containsMatchIn(text)) return Court("stadium court", "Stadium Court", 0)
        return null
    }

    /** The court for an ESPN court name; an unknown name gets a court of its own, ranked after every known one. */
    fun of(espn: String): Court = read(espn) ?: Court(Text.norm(espn).trim(), espn, 5000)

    /** The court key, or null if the text names no court. */
    fun key(name: String): String? = read(name)?.key

    // Unknown courts rank after every known one.
    fun rank(name: String): Int = read(name)?.rank ?: 5000
}
