package com.taldeno.gameday.match

import com.taldeno.gameday.naming.Countries
import java.text.Normalizer

/**
 * Text folding for matching programme titles against game names.
 *
 * Guide titles often come decorated: Unicode small caps ("ᴀʀꜱᴇɴᴀʟ"),
 * Cyrillic and Greek look-alike letters, enclosed letters, odd spaces and
 * bars, and country tags set off by symbols or glued to quality markers.
 */
object Text {
    private val marks = Regex("\\p{M}+")
    private val nonAlnum = Regex("[^a-z0-9]+")
    private val spaces = Regex("\\s+")

    /** The plain fold: lowercase ASCII words, marks out, padded with spaces. */
    fun norm(s: String): String {
        val d = Normalizer.normalize(s, Normalizer.Form.NFKD)
        val plain = marks.replace(d, "").lowercase()
            .replace("&", " and ").replace("'", "").replace("’", "")
        val fold = nonAlnum.replace(plain, " ").trim()
        // An all-symbol title yields a single space, so no padded term such as " arsenal " can
        // match it.
        return if (fold.isEmpty()) " " else " $fold "
    }

    // Zero-width and format characters, dropped outright.
    private val INVISIBLE = setOf(0x200B, 0x200C, 0x200D, 0x2060, 0xFEFF, 0xAD, 0x180E, 0xFE0F)
    private val BARS = setOf(0x2503, 0x2502, 0x2551, 0x258F, 0x258E, 0x258D, 0x2758, 0xFF5C, 0x2223)

    /**
     * Light cleaning for display: marks off, small-capital I made plain,
     * a few symbols dropped and whitespace collapsed.
     */
    fun clean(s: String): String {
        var d = Normalizer.normalize(s, Normalizer.Form.NFKD).replace(marks, "")
        d = d.replace('\u026A', 'i')  // small-capital I
        d = d.replace(Regex("[◉☼]"), "")
        return spaces.replace(d, " ").trim()
    }

    fun fold(s: String): String {
        // Pure ASCII needs no folding; anything else is mapped one code
        // point at a time.
        if (s.all { it.code < 0x80 }) return foldPrefix(s)
        val b = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            val width = Character.charCount(cp)
            // Reads the UTF-16 unit before this code point; for a preceding surrogate pair that is
            // the low surrogate, which is never Latin.
            val prev = s.getOrNull(i - 1)
            var next = s.getOrNull(i + width)
            // When a variation selector follows, the character after it is the real neighbour, so
            // "L⚽︎L" still counts as Latin on both sides.
            if (next == 0xFE0F.toChar()) next = s.getOrNull(i + width + 1)  // VS16
            i += width
            when {
                cp in INVISIBLE -> {}
                cp == 0xA0 || cp == 0x202F || cp == 0x3000 || cp in 0x2000..0x200A -> b.append(' ')
                cp in BARS -> b.append('|')
                // Each enclosed-letter range runs A to Z in order, so the offset from its first
                // code point gives the letter: 0x1F132 becomes 'C'.
                cp in 0x1F130..0x1F149 -> b.append((cp - 0x1F130 + 'A'.code).toChar())  // squared
                cp in 0x1F150..0x1F169 -> b.append((cp - 0x1F150 + 'A'.code).toChar())  // negative circled
                cp in 0x1F170..0x1F189 -> b.append((cp - 0x1F170 + 'A'.code).toChar())  // negative squared
                cp in 0x24B6..0x24CF -> b.append((cp - 0x24B6 + 'A'.code).toChar())
                cp in 0x24D0..0x24E9 -> b.append((cp - 0x24D0 + 'a'.code).toChar())
                // Letters drawn from the small-caps block ("ᴀʀꜱᴇɴᴀʟ")
                // and the look-alike ranges of Cyrillic and Greek ("LIΡ").
                width == 1 && cp.toChar() in SMALL_CAPS ->
                    b.append(SMALL_CAPS.getValue(cp.toChar()))
                // Look-alikes are folded only beside a Latin letter, so all-Cyrillic or all-Greek
                // words pass through unchanged.
                width == 1 && cp.toChar() in LOOK_ALIKES &&
                    (prev.isLatin() || next.isLatin()) -> b.append(LOOK_ALIKES.getValue(cp.toChar()))
                // A football standing in for an O between Latin letters
                cp == 0x26BD && prev.isLatin() && next.isLatin() -> b.append('O')
                else -> b.appendCodePoint(cp)
            }
        }
        return foldPrefix(b.toString())
    }

    private fun Char?.isLatin(): Boolean = this in 'A'..'Z' || this in 'a'..'z'

    // Country tags ahead of a title, either set off by a decorating symbol
    // or glued to a quality marker; both are rewritten as "TAG: ...".
    private val DECORATED = Regex(
        "^\\s*([A-Z]{2,3})\\s+[★☆•●▶►◆♦✪✦◉]\\s+(?=\\S)")
    /**
     * The lazy tag group lets "UKHD" split as "UK" plus "HD" rather than failing on a three-letter
     * tag; the tag must still be a known country.
     */
    private val GLUED = Regex("^\\s*([A-Z]{2,3}?)(FHD|UHD|HD|SD|4K)\\s*[:|]?\\s+(?=\\S)")

    // Small-caps letters mapped to their capitals.
    private val SMALL_CAPS = mapOf(
        'ᴀ' to 'A', 'ʙ' to 'B', 'ᴄ' to 'C', 'ᴅ' to 'D', 'ᴇ' to 'E', 'ꜰ' to 'F',
        'ɢ' to 'G', 'ʜ' to 'H', 'ɪ' to 'I', 'ᴊ' to 'J', 'ᴋ' to 'K', 'ʟ' to 'L',
        'ᴍ' to 'M', 'ɴ' to 'N', 'ᴏ' to 'O', 'ᴘ' to 'P', 'ʀ' to 'R', 'ꜱ' to 'S',
        'ᴛ' to 'T', 'ᴜ' to 'U', 'ᴠ' to 'V', 'ᴡ' to 'W', 'ʏ' to 'Y', 'ᴢ' to 'Z')

    // Look-alikes map to the Latin letter of the same case (Ρ is P, ο is o);
    // they are only folded next to a Latin letter.
    private val LOOK_ALIKES = mapOf(
        'А' to 'A', 'В' to 'B', 'Е' to 'E', 'К' to 'K', 'М' to 'M', 'Н' to 'H',
        'О' to 'O', 'Р' to 'P', 'С' to 'C', 'Т' to 'T', 'Х' to 'X', 'И' to 'I',
        'Я' to 'R', 'а' to 'a', 'е' to 'e', 'о' to 'o', 'р' to 'p', 'с' to 'c',
        'х' to 'x', 'у' to 'y', 'і' to 'i',
        'Α' to 'A', 'Β' to 'B', 'Ε' to 'E', 'Η' to 'H', 'Ι' to 'I', 'Κ' to 'K',
        'Μ' to 'M', 'Ν' to 'N', 'Ο' to 'O', 'Ρ' to 'P', 'Τ' to 'T', 'Χ' to 'X', 'ο' to 'o')

    private fun foldPrefix(s: String): String {
        // Only a title whose first non-blank characters are two capitals
        // can carry a country tag.
        var i = 0
        // Leading blanks are skipped so the two-capital check looks at the first real characters;
        // at least four must remain for a tag and a title.
        while (i < s.length && s[i].isWhitespace()) i++
        val tagged = i < s.length && s.length - i >= 4 && s[i] in 'A'..'Z' &&
            s[i + 1] in 'A'..'Z'
        if (tagged) {
            DECORATED.find(s)?.let { m ->
                if (Countries.known(m.groupValues[1]) != null) {
                    // The tag is kept and the decoration dropped: "UK ★ Arsenal" becomes "UK:
                    // Arsenal".
                    return m.groupValues[1] + ": " + s.substring(m.range.last + 1)
                }
            }
            GLUED.find(s)?.let { m ->
                if (Countries.known(m.groupValues[1]) != null) {
                    // The quality marker moves to the end: "UKHD: Arsenal v Spurs" becomes "UK:
                    // Arsenal v Spurs HD".
                    return m.groupValues[1] + ": " + s.substring(m.range.last + 1).trimEnd() +
                        " " + m.groupValues[2]
                }
            }
        }
        return s
    }
}
