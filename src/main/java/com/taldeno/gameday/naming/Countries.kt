/*
 * Resolves the country or region a piece of channel-title text points to, and returns a two-letter
 * or longer code. One table feeds two maps: byKey sends every code, alpha-3 code, normalized name
 * and alias to the row's code, and names sends each code back to its display name. Single tokens
 * go through known or code, spelled-out names at a title's head go through leadingName, and flag
 * emoji go through flagAt. Every lookup passes through key, so table entries and input meet in the
 * same normalized form. MAX_WORDS reads byKey, so it must stay declared after byKey for object
 * initialization to see a filled map.
 */
package com.taldeno.gameday.naming

import java.util.Locale

/**
 * Country and region lookup for channel names: codes, ISO alpha-3 codes,
 * display names, aliases and flag emoji.
 */
internal object Countries {

    /**
     * Rows feed byKey in order, and buildMap's put replaces an existing entry, so if two rows
     * share a key, the later row wins. Region rows use codes longer than two letters, and they,
     * like Kosovo, have no alpha-3 code.
     */
    private val TABLE = listOf(
        CountryRecord("US", "USA", "United States", "UNITED STATES OF AMERICA", "AMERICA"),
        CountryRecord("UK", "GBR", "United Kingdom", "GB", "GREAT BRITAIN", "BRITAIN",
            "ENGLAND", "SCOTLAND", "WALES", "NORTHERN IRELAND"),
        CountryRecord("CA", "CAN", "Canada"),
        CountryRecord("AU", "AUS", "Australia"),
        CountryRecord("NZ", "NZL", "New Zealand"),
        CountryRecord("IE", "IRL", "Ireland"),
        CountryRecord("MX", "MEX", "Mexico", "MÉXICO"),
        CountryRecord("DE", "DEU", "Germany", "DEUTSCHLAND", "GER"),
        CountryRecord("FR", "FRA", "France"),
        CountryRecord("ES", "ESP", "Spain", "ESPAÑA", "ESPANA"),
        CountryRecord("IT", "ITA", "Italy", "ITALIA"),
        CountryRecord("NL", "NLD", "Netherlands", "HOLLAND", "NEDERLAND"),
        CountryRecord("BE", "BEL", "Belgium"),
        CountryRecord("LU", "LUX", "Luxembourg"),
        CountryRecord("SE", "SWE", "Sweden", "SVERIGE"),
        CountryRecord("NO", "NOR", "Norway", "NORGE"),
        CountryRecord("DK", "DNK", "Denmark", "DANMARK"),
        CountryRecord("FI", "FIN", "Finland", "SUOMI"),
        CountryRecord("IS", "ISL", "Iceland"),
        CountryRecord("PT", "PRT", "Portugal"),
        CountryRecord("BR", "BRA", "Brazil", "BRASIL"),
        CountryRecord("AR", "ARG", "Argentina"),
        CountryRecord("CL", "CHL", "Chile"),
        CountryRecord("CO", "COL", "Colombia"),
        CountryRecord("PE", "PER", "Peru"),
        CountryRecord("VE", "VEN", "Venezuela"),
        CountryRecord("EC", "ECU", "Ecuador"),
        CountryRecord("UY", "URY", "Uruguay"),
        CountryRecord("PY", "PRY", "Paraguay"),
        CountryRecord("BO", "BOL", "Bolivia"),
        CountryRecord("CR", "CRI", "Costa Rica"),
        CountryRecord("PA", "PAN", "Panama"),
        CountryRecord("GT", "GTM", "Guatemala"),
        CountryRecord("HN", "HND", "Honduras"),
        CountryRecord("SV", "SLV", "El Salvador"),
        CountryRecord("NI", "NIC", "Nicaragua"),
        CountryRecord("DO", "DOM", "Dominican Republic"),
        CountryRecord("PR", "PRI", "Puerto Rico"),
        CountryRecord("CU", "CUB", "Cuba"),
        CountryRecord("JM", "JAM", "Jamaica"),
        CountryRecord("TT", "TTO", "Trinidad and Tobago"),
        CountryRecord("PL", "POL", "Poland", "POLSKA"),
        CountryRecord("CZ", "CZE", "Czechia", "CZECH REPUBLIC"),
        CountryRecord("SK", "SVK", "Slovakia"),
        CountryRecord("AT", "AUT", "Austria"),
        CountryRecord("CH", "CHE", "Switzerland", "SCHWEIZ", "SUISSE"),
        CountryRecord("GR", "GRC", "Greece"),
        CountryRecord("TR", "TUR", "Turkey", "TÜRKIYE", "TURKIYE"),
        CountryRecord("RU", "RUS", "Russia"),
        CountryRecord("UA", "UKR", "Ukraine"),
        CountryRecord("BY", "BLR", "Belarus"),
        CountryRecord("IL", "ISR", "Israel"),
        CountryRecord("IR", "IRN", "Iran"),
        CountryRecord("IQ", "IRQ", "Iraq"),
        CountryRecord("SA", "SAU", "Saudi Arabia"),
        CountryRecord("AE", "ARE", "United Arab Emirates", "UAE"),
        CountryRecord("QA", "QAT", "Qatar"),
        CountryRecord("KW", "KWT", "Kuwait"),
        CountryRecord("BH", "BHR", "Bahrain"),
        CountryRecord("OM", "OMN", "Oman"),
        CountryRecord("JO", "JOR", "Jordan"),
        CountryRecord("LB", "LBN", "Lebanon"),
        CountryRecord("SY", "SYR", "Syria"),
        CountryRecord("EG", "EGY", "Egypt"),
        CountryRecord("MA", "MAR", "Morocco"),
        CountryRecord("DZ", "DZA", "Algeria"),
        CountryRecord("TN", "TUN", "Tunisia"),
        CountryRecord("LY", "LBY", "Libya"),
        CountryRecord("AL", "ALB", "Albania"),
        CountryRecord("HU", "HUN", "Hungary"),
        CountryRecord("RO", "ROU", "Romania"),
        CountryRecord("BG", "BGR", "Bulgaria"),
        CountryRecord("HR", "HRV", "Croatia"),
        CountryRecord("SI", "SVN", "Slovenia"),
        CountryRecord("RS", "SRB", "Serbia"),
        CountryRecord("BA", "BIH", "Bosnia", "BOSNIA AND HERZEGOVINA"),
        CountryRecord("ME", "MNE", "Montenegro"),
        CountryRecord("MK", "MKD", "North Macedonia", "MACEDONIA"),
        CountryRecord("XK", null, "Kosovo"),
        CountryRecord("CY", "CYP", "Cyprus"),
        CountryRecord("MT", "MLT", "Malta"),
        CountryRecord("EE", "EST", "Estonia"),
        CountryRecord("LV", "LVA", "Latvia"),
        CountryRecord("LT", "LTU", "Lithuania"),
        CountryRecord("GE", "GEO", "Georgia"),
        CountryRecord("AM", "ARM", "Armenia"),
        CountryRecord("AZ", "AZE", "Azerbaijan"),
        CountryRecord("KZ", "KAZ", "Kazakhstan"),
        CountryRecord("UZ", "UZB", "Uzbekistan"),
        CountryRecord("AF", "AFG", "Afghanistan"),
        CountryRecord("PK", "PAK", "Pakistan"),
        CountryRecord("IN", "IND", "India"),
        CountryRecord("BD", "BGD", "Bangladesh"),
        CountryRecord("LK", "LKA", "Sri Lanka"),
        CountryRecord("NP", "NPL", "Nepal"),
        CountryRecord("CN", "CHN", "China"),
        CountryRecord("HK", "HKG", "Hong Kong"),
        CountryRecord("TW", "TWN", "Taiwan"),
        CountryRecord("JP", "JPN", "Japan"),
        CountryRecord("KR", "KOR", "Korea", "SOUTH KOREA"),
        CountryRecord("PH", "PHL", "Philippines"),
        CountryRecord("ID", "IDN", "Indonesia"),
        CountryRecord("MY", "MYS", "Malaysia"),
        CountryRecord("SG", "SGP", "Singapore"),
        CountryRecord("TH", "THA", "Thailand"),
        CountryRecord("VN", "VNM", "Vietnam", "VIET NAM"),
        CountryRecord("KH", "KHM", "Cambodia"),
        CountryRecord("ZA", "ZAF", "South Africa"),
        CountryRecord("NG", "NGA", "Nigeria"),
        CountryRecord("GH", "GHA", "Ghana"),
        CountryRecord("KE", "KEN", "Kenya"),
        CountryRecord("ET", "ETH", "Ethiopia"),
        CountryRecord("SO", "SOM", "Somalia"),
        CountryRecord("SN", "SEN", "Senegal"),
        CountryRecord("CM", "CMR", "Cameroon"),
        CountryRecord("CI", "CIV", "Ivory Coast"),
        // Regions, not countries.
        CountryRecord("EXYU", null, "Ex-Yugoslavia", "EX YU", "EX-YU", "BALKAN", "BALKANS"),
        CountryRecord("ASIA", null, "Asia"),
        CountryRecord("AFR", null, "Africa", "AFRICAN"),
        CountryRecord("LA", null, "Latin America", "LATAM", "LATINO", "LATIN"),
        CountryRecord("ARAB", null, "Arabic", "ARABIA", "ARAB WORLD", "MENA"),
    )

    // Two-letter codes that are also everyday words: never taken as a
    // leading name.
    private val EVERYDAY = setOf(
        "IN", "IT", "TO", "BE", "NO", "IS", "AT", "AM", "ME", "MY", "SO", "OR",
        "AS", "BY", "DO", "GO", "HE", "HI", "IF", "OF", "ON", "UP", "AN", "ID",
        "LA", "PA", "MA", "CO", "OM", "ET", "PM",
    )

    private val byKey: Map<String, String> =
        buildMap {
            // Codes and alpha-3 codes are stored as written, which relies on them already being
            // uppercase with no dots. Names and aliases go through key, so "United States" is
            // stored as "UNITED STATES".
            TABLE.forEach { c ->
                put(c.code, c.code)
                // A null alpha-3 code adds no entry.
                c.iso3?.let { put(it, c.code) }
                put(key(c.name), c.code)
                c.aliases.forEach { put(key(it), c.code) }
            }
        }

    /**
     * Only the row codes are keys here, not aliases, so name("GB") finds nothing and returns "GB".
     */
    private val names: Map<String, String> = TABLE.associate { it.code to it.name }

    /** The most words in any known key, bounding leading-name probes. */
    internal val MAX_WORDS: Int = byKey.keys.maxOf { it.count { ch -> ch == ' ' } + 1 }

    /** Tokens that are never taken as a country. */
    val STOP = setOf(
        "HD", "SD", "FHD", "UHD", "TV", "4K", "8K", "VIP", "PPV", "VOD",
        "NFL", "NBA", "NHL", "MLB", "MLS", "UFC", "WWE", "EPL", "F1", "BBC",
        "ITV", "ABC", "CBS", "NBC", "FOX", "CNN", "ESPN", "AFL", "NRL",
        "NCAA", "CFB", "DAZN", "BEIN", "SKY", "BT", "TNT", "TSN", "HBO", "AMC",
        "PBS", "CW", "MAX", "RAW", "HEVC", "LIVE", "NEW", "TOP", "ALL",
        "THE", "AND", "PLUS", "GOLD", "PRIME", "XXX", "EN", "EVENT", "EVENTS",
        "NEWS", "KIDS", "24/7", "247",
    )

    /** Canonical key: uppercase, dots elided, single spaces, no trailing. */
    internal fun key(s: String): String {
        // Leading whitespace is dropped because a space is only added after some text. Example: "
        // u.s.  a " gives "US A".
        val sb = StringBuilder(s.length)
        for (ch in s) when {
            // Dots vanish entirely, so "U.K." and "UK" share the key "UK".
            ch == '.' -> {}
            // A run of whitespace collapses to one space. The one space that can remain at the end
            // is removed by trimEnd.
            ch.isWhitespace() -> if (sb.isNotEmpty() && sb.last() != ' ') { sb.append(' ') }
            else -> sb.append(ch.uppercaseChar())
        }
        // Uppercasing is per character, so "méxico" becomes "MÉXICO" and matches that alias.
        return sb.toString().trimEnd()
    }

    /** The country code a known token names, unless it is a stop word. */
    fun known(token: String): String? {
        val t = key(token)
        // The stop check uses the normalized form, so "hd" and "H.D." are both rejected even if
        // the table held them. Unknown tokens return null.
        return if (t in STOP) { null } else { byKey[t] }
    }

    /**
     * The country a token names. With [explicit], an unknown token of 2-4
     * capitals and digits, with at least one letter, is taken as a code itself.
     */
    fun code(token: String, explicit: Boolean): String? {
        // A table hit wins whether or not explicit is set.
        known(token)?.let { return it }
        if (!explicit) { return null }
        val t = key(token)
        // After key, lowercase input passes because key uppercases it, but spaces, dashes and
        // non-ASCII letters fail. "ZZ" passes, "4K" fails as a stop word, and "TOOLONG" fails on
        // length.
        if (t in STOP || t.length !in 2..4 || !t.all { it in 'A'..'Z' || it in '0'..'9' }) {
            return null
        }
        // pure digits are not a code
        return t.takeIf { cs -> cs.any { it in 'A'..'Z' } }
    }

    /**
     * Unknown codes come back unchanged, so a code made up on the explicit path, such as "ZZ",
     * names itself.
     */
    fun name(code: String): String = names[code] ?: code

    /** A flag emoji at [at]: region pair (🇺🇸) or GB subdivision (🏴󠁧󠁢󠁥󠁮󠁧󠁿). */
    fun flagAt(s: String, at: Int): Pair<String, Int>? {
        // Each regional indicator or tag character takes two UTF-16 chars, so fewer than four
        // chars from at cannot hold a flag.
        if (at + 3 >= s.length) { return null }
        val c1 = s.codePointAt(at)
        if (c1 in REGIONAL_A..REGIONAL_Z) {
            val c2 = s.codePointAt(at + Character.charCount(c1))
            if (c2 in REGIONAL_A..REGIONAL_Z) {
                // The offset from REGIONAL_A gives the letter. A pair reading "GB" then resolves
                // through known to "UK", while an unknown pair is returned raw. The returned
                // length counts chars consumed, normally 4.
                val pair = "" + ('A' + (c1 - REGIONAL_A)) + ('A' + (c2 - REGIONAL_A))
                return (known(pair) ?: pair) to Character.charCount(c1) + Character.charCount(c2)
            }
        }
        // A tag flag is the black flag followed by lowercase tag letters, closed by a cancel tag.
        if (c1 == BLACK_FLAG) {
            var j = at + Character.charCount(c1)
            val tag = StringBuilder()
            // If the string ends before a cancel tag, the loop still ends and the letters read so
            // far are checked.
            while (j < s.length) {
                val cp = s.codePointAt(j)
                j += Character.charCount(cp)
                if (cp == CANCEL_TAG) { break }
                // Any code point other than a tag letter or the cancel tag stops the whole match
                // with null.
                if (cp !in TAG_A..TAG_Z) { return null }
                tag.append('a' + (cp - TAG_A))
            }
            // Every tag sequence starting with "gb" maps to "UK". The length covers the black
            // flag, the tags and the cancel tag. Other prefixes fall through to null.
            if (tag.startsWith("gb")) { return "UK" to (j - at) }
        }
        return null
    }

    /** A country name spelled out at a title's head: "France 24" -> ("FR", 6). */
    internal fun leadingName(s: String, from: Int): Pair<String, Int>? {
        // Ends of word runs separated by single spaces; dots stay inside a
        // run (U.S.), as do dashes after a letter (ex-yu).
        val ends = mutableListOf<Int>()
        // ends collects the end of each cumulative run of up to MAX_WORDS words. For "France 24"
        // it holds 6 and 9.
        var j = from
        while (ends.size < MAX_WORDS && j < s.length) {
            // A dash counts only after a letter and never at from, so "ex-yu" stays one run but a
            // leading "-" ends scanning.
            while (j < s.length &&
                (s[j].isLetterOrDigit() ||
                    s[j] == '.' || (s[j] == '-' && j > from && s[j - 1].isLetter()))
            ) { j++ }
            // This stops on an empty word, which happens after a double space or a trailing space,
            // and on a run ending in a dash. It leaves that run out.
            if (j == from || (!s[j - 1].isLetterOrDigit() && s[j - 1] != '.')) { break }
            ends.add(j)
            // Only a single space continues to the next word. Any other character ends the probe.
            if (j < s.length && s[j] == ' ') { j++ } else { break }
        }
        // Longest prefixes are tried first, so "Bosnia and Herzegovina" takes the full extent
        // instead of stopping at "Bosnia".
        for (e in ends.asReversed()) {
            val token = s.substring(from, e)
            // known applies the stop list, so a probe like "Live" is skipped even if it names
            // something.
            val code = known(token) ?: continue
            // Keys of length 2 include dotted forms. "U.S." keys to "US", is fully uppercase and
            // is accepted, while "It" or "IN" is skipped and shorter prefixes are tried.
            val k = key(token)
            when {
                // Two-letter codes count only when written in capitals and
                // not an everyday word.
                k.length == 2 && (token != token.uppercase(Locale.ROOT) || k in EVERYDAY) -> {}
                else -> return code to e
            }
        }
        // Reached when no prefix, including the first word alone, is an accepted name.
        return null
    }

    /** One table row: code, ISO alpha-3 code, display name and aliases. */
    private class CountryRecord(
        val code: String,
        val iso3: String?,
        val name: String,
        /** Other spellings that map to [code]. */
        vararg val aliases: String,
    )

    // REGIONAL INDICATOR SYMBOL LETTER A..Z.
    private const val REGIONAL_A = 0x1F1E6
    /**
     * The range is inclusive and covers the 26 indicator letters.
     */
    private const val REGIONAL_Z = 0x1F1FF
    /**
     * The waving black flag that starts a subdivision tag sequence.
     */
    private const val BLACK_FLAG = 0x1F3F4
    private const val TAG_A = 0xE0061            // tag a..z (lowercase only)
    private const val TAG_Z = 0xE007A
    /**
     * Ends a tag sequence and is counted in flagAt's consumed length.
     */
    private const val CANCEL_TAG = 0xE007F
}
