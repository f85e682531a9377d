package com.taldeno.gameday.lineup

import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.match.Text
import com.taldeno.gameday.naming.NamingProfile
import com.taldeno.gameday.naming.ProfileDetector

/**
 * How to read group and channel names.
 *
 * A group caption is "country | category", and a channel name may lead with a country prefix
 * ("DE: ..."). Under a [NamingProfile] other than [NamingProfile.Kind.RICK] the loaded country
 * vocabulary decides what counts as a country.
 */
object Names {

    private val countryPrefix = Regex("""^\s*([A-Za-z0-9]{2,4})\s*\|""")

    /**
     * The decoration in an IPTV group name: superscript and modifier letters plus a few symbols.
     * It is taken out of the title and kept as tags.
     */
    val superscripts = Regex("""[\u02B0-\u02FF\u1D00-\u1DBF\u2070-\u209F\u2C7C\u2C7D\u00B2\u00B3\u00B9\u026A◉☼]+""")

    /** The country prefix on a channel name ("DE: ..."). */
    internal val namePrefix = Regex("""^\s*([A-Za-z0-9&+]{1,6}(?: [A-Za-z]{1,3})?)\s*:\s*""")

    private val leadingColons = Regex("""^[\s:]+""")
    private val trailingJoiners = Regex("""[\s/&]+$""")

    /** The country code before the "|" of a group caption, uppercased, or "" when there is none. */
    fun countryOf(category: String): String =
        countryPrefix.find(category)?.groupValues?.get(1)?.uppercase().orEmpty()

    /**
     * The group title without the country, and the decoration tags taken out of it.
     */
    fun groupTitle(category: String): Pair<String, String> =
        titleAndTags(category.substringAfter("|", category))

    /** The group title with the loaded vocabulary on it. */
    fun groupTitle(category: String, profile: NamingProfile): Pair<String, String> {
        if (profile.kind == NamingProfile.Kind.RICK) return groupTitle(category)
        var rest = category
        // A group can carry more than one country; up to three are stripped, as long as something is left.
        repeat(3) {
            // A group with no match stops the stripping early; the remaining passes do nothing.
            val country = profile.groupCountry.firstNotNullOfOrNull { it.find(rest) } ?: return@repeat
            val stripped = country.strip(rest)
            // A removal that would leave no letter or digit is refused, so the title never loses
            // its last word.
            if (!stripped.any(Char::isLetterOrDigit)) return@repeat
            rest = stripped
        }
        return titleAndTags(rest)
    }

    /** Splits the title from the decoration tags. Shared between both readings of the group. */
    private fun titleAndTags(body: String): Pair<String, String> {
        // Trailing "/", "&" and blanks are trimmed, so "Sports &" becomes "Sports".
        val title = Text.clean(body.replace(superscripts, " ")).replace(trailingJoiners, "").trim()
        val tags = superscripts.findAll(body).joinToString(" ") { Text.clean(it.value) }
            .replace('\u0131', 'i')
            .replace('\u026a', 'i')
        // When the title is nothing but decoration, the cleaned raw body stands in for it, so the
        // title is not empty unless the body is.
        return (if (title.isEmpty()) Text.clean(body) else title) to tags.replace(Regex("""\s+"""), " ").trim()
    }

    /**
     * The country of each group, keyed like [categories].
     *
     * When no group has a country, every group maps to "*".
     */
    fun groupCountries(categories: Map<String, String>, channels: List<LiveChannel>, profile: NamingProfile): Map<String, String> {
        if (profile.kind == NamingProfile.Kind.RICK) return categories.mapValues { countryOf(it.value) }
        // A FALLBACK profile has no country vocabulary.
        val byName = if (profile.kind == NamingProfile.Kind.FALLBACK) emptyMap() else ProfileDetector.groupCountries(
            profile,
            categories.values.toSet(),
            channels.map { ProfileDetector.Sample(it.name, categories[it.categoryId].orEmpty()) },
        )
        // Groups the vocabulary could not place map to "" while others have a country.
        if (byName.values.any { it.isNotEmpty() }) return categories.mapValues { byName[it.value].orEmpty() }
        return categories.mapValues { "*" }
    }

    /**
     * Strip with the vocabulary on it. The first country found anywhere in the folded name is
     * removed, unless nothing but blanks would be left, and the result goes through [strip].
     */
    fun strip(name: String, profile: NamingProfile): Stripped {
        if (profile.kind == NamingProfile.Kind.RICK) return strip(name)
        val folded = Text.fold(name)
        // If removing the country would leave only blanks, the folded name is kept whole.
        val code = profile.channelCountry.firstNotNullOfOrNull { it.find(folded) }
            ?.strip(folded).let { if (it.isNullOrBlank()) folded else it }
            ?: return strip(folded)
        return strip(code)
    }

    /**
     * Takes the leading "XX:" prefixes off a channel name. The first prefix word, uppercased,
     * becomes the brand.
     */
    fun strip(name: String): Stripped {
        val full = FastText.cleanWithoutTags(name)
        // With no colon there can be no prefix, so the brand is null and the body is the cleaned
        // name.
        if (full.indexOf(':') < 0) return Stripped(null, full, full)

        var rest = full
        var country: String? = null
        // Stacked prefixes are all removed, but only the first one names the brand: "DE: HD: ZDF"
        // gives brand "DE" and body "ZDF".
        while (true) {
            val prefix = prefix(rest) ?: break
            if (country == null) {
                country = rest.substring(prefix.wordStart, prefix.wordEnd).uppercase()
            }
            rest = rest.substring(prefix.end)
        }
        // Colons left after the last prefix, as in "DE:: x", are dropped from the body.
        return Stripped(country, rest.replace(leadingColons, ""), full)
    }

    private fun skipSpaces(s: String, from: Int): Int {
        var i = from
        while (i < s.length && s[i].isSpace()) i++
        return i
    }

    private class Prefix(val wordStart: Int, val wordEnd: Int, val end: Int)

    /**
     * The country prefix at the front of [s], matched by hand in the shape of [namePrefix]:
     * one to six letters, digits, '&' or '+', optionally a space and one to three letters,
     * then a colon. [Prefix.end] lies past the blanks after the colon.
     */
    private fun prefix(s: String): Prefix? {
        /**
         * Blanks before the prefix are skipped, so "  DE: x" yields a word starting at index 2,
         * not 0.
         */
        val start = skipSpaces(s, 0)
        var i = start
        while (i < s.length && s[i].isPrefixChar()) i++
        if (i - start !in 1..6) return null

        /**
         * Only a single plain space may join the two words; a tab or a second space ends the first
         * word.
         */
        if (i < s.length && s[i] == ' ') {
            // A second word of one to three letters belongs to the prefix.
            var j = i + 1
            while (j < s.length && s[j].isLetterAscii()) j++
            if (j - i - 1 in 1..3) {
                val k = skipSpaces(s, j)
                // Here the brand spans both words, e.g. "UK HD: News" gives "UK HD" and a body of
                // "News".
                if (k < s.length && s[k] == ':') return Prefix(start, j, skipSpaces(s, k + 1))
            }
        }
        val k = skipSpaces(s, i)
        return if (k < s.length && s[k] == ':') Prefix(start, i, skipSpaces(s, k + 1)) else null
    }

    private fun Char.isLetterAscii() = this in 'A'..'Z' || this in 'a'..'z'
    private fun Char.isPrefixChar() = isLetterAscii() || this in '0'..'9' || this == '&' || this == '+'
    private fun Char.isSpace() =
        this == ' ' || this == '\t' || this == '\n' || this == '\u000b' || this == '\u000c' || this == '\r'

    /** @property brand the prefix word, uppercased, or null when the name carries none */
    class Stripped(val brand: String?, val body: String, val full: String)
}
