/*
 * Classifies and sorts the names of catalogue rows: it finds a leading or trailing language tag,
 * decides whether a name reads as English, strips language and source tags to leave a bare title,
 * and ranks names into tiers. languageTag and titleTag both split off a first token through
 * leadingToken and resolve it through language(), which looks in ENGLISH_TAGS, LANGUAGES and then
 * Countries. rank() feeds order(), which sorts indices rather than the names themselves. Every
 * table and regex is built once, when the object is first used, and is never changed afterwards.
 */
package com.taldeno.gameday.naming

import com.taldeno.gameday.match.Text

object VodNaming {

    private val WORD_GAP = Regex("")

    // Rows of new or popular titles
    private val NEW = listOf("NEW", "NEWEST", "LATEST", "RECENT", "RECENTLY", "JUST ADDED", "TOP", "POPULAR", "TRENDING")

    // Streaming services, in rank order
    private val SERVICES = listOf(
            listOf("NETFLIX"),
            listOf("DISNEY"),
            listOf("APPLE"),
            listOf("AMAZON", "PRIME"),
            listOf("", "MAX"),
            listOf("PARAMOUNT"),
            listOf("PEACOCK"),
            listOf("HULU")
    )

    // Genres, in rank order
    private val GENRES = listOf(
            listOf("ACTION"),
            listOf("ADVENTURE"),
            listOf("COMEDY", "COMEDIES"),
            listOf("DRAMA", "DRAMAS"),
            listOf("THRILLER", "THRILLERS", "SUSPENSE"),
            listOf("CRIME"),
            listOf("MYSTERY"),
            listOf("HORROR"),
            listOf("", "SCIFI", "SCIENCE FICTION"),
            listOf("FANTASY"),
            listOf("ROMANCE", "ROMANTIC"),
            listOf(""),
            listOf("WESTERN", "WESTERNS"),
            listOf("HISTORY", "HISTORICAL"),
            listOf("BIOGRAPHY", "BIOGRAPHICAL"),
            listOf("MUSICAL", "MUSICALS"),
            listOf("SUPERHERO", "SUPERHEROES"),
            listOf("REALITY"),
            listOf("SITCOM", "SITCOMS")
    )

    private val KIDS = listOf("KIDS", "", "CHILDREN", "CHILDRENS", "FAMILY", "ANIMATION", "ANIMATED", "CARTOON", "CARTOONS")

    private val DOCUMENTARY = listOf("DOCUMENTARY", "DOCUMENTARIES", "DOCU", "DOCUS", "DOCS", "DOCUMENTAL", "DOCUMENTALES")

    /**
     * rank() checks this list before every other tier, so a name with one of these words lands in
     * TIER_NICHE even if it also names a service or a genre.
     */
    private val NICHE = listOf(
            "PODCAST", "PODCASTS", "CONCERT", "CONCERTS", "MUSIC", "KARAOKE",
            "STAND UP", "STANDUP", "ANIME", "ANIMI", "MANGA", "CRUNCHYROLL",
            "", "", "BOXING", "WRESTLING", "SPORT", "SPORTS",
            "SOCCER", "FIFA", "RELIGIOUS", "CHRISTIAN", "BIBLICAL", "FAITH",
            "WORKOUT", "FITNESS", "", "ADULT", "ADULTS", "XXX",
            "EROTIC", "", "", "HEVC"
    )

    // Rank tiers; lower tiers sort first

    const val TIER_NEW = 1
    const val TIER_SERVICES = 2
    const val TIER_GENRES = 3
    const val TIER_KIDS = 4
    const val TIER_DOCS = 5
    const val TIER_REST = 6
    /**
     * Highest tier number, so niche rows sort after all others in order().
     */
    const val TIER_NICHE = 7

    /**
     * Used only as the third sort key in order(): within the same tier and position, names it
     * matches sort after names it does not match.
     */
    private val VARIANT = Regex("", RegexOption.IGNORE_CASE)

    private val TOKEN = Regex("")

    private val TAG_SEPARATOR = Regex("")

    private val TRAILING_TAG = Regex("")

    private val BARE_CODE = Regex("")

    private val ENGLISH = setOf("")

    private val ENGLISH_TAGS = setOf("", "", "", "", "", "", "", "", "", "", "", "")

    // Maps the code to itself and each alias to the code
    private fun addLanguage(map: MutableMap<String, String>, word: String, vararg codes: String) {
        // Because a key that is already present is overwritten, a later call that reuses a code or
        // alias replaces the earlier mapping.
        map[word] = word
        for (code in codes) map[code] = word
    }

    /**
     * Keys are canonical codes and their aliases, and values are canonical codes; language() looks
     * up upper-cased words here, and isEnglish() checks bare codes against the keys.
     */
    private val LANGUAGES: Map<String, String> = buildMap {
        addLanguage(this, "", "", "", "", "VOSTFR", "");
        addLanguage(this, "", "", "");
        addLanguage(this, "", "", "", "LAT", "");
        addLanguage(this, "", "");
        addLanguage(this, "", "", "", "");
        addLanguage(this, "", "", "");
        addLanguage(this, "", "");
        addLanguage(this, "", "");
        addLanguage(this, "", "", "ARAB");
        addLanguage(this, "", "");
        addLanguage(this, "", "", "", "");
        addLanguage(this, "", "", "");
        addLanguage(this, "", "");
        addLanguage(this, "", "", "");
        addLanguage(this, "", "");
        addLanguage(this, "", "", "");
        addLanguage(this, "", "", "");
        addLanguage(this, "", "");
        addLanguage(this, "", "");
        addLanguage(this, "", "", "");
        addLanguage(this, "");
        addLanguage(this, "", "");
        addLanguage(this, "");
        addLanguage(this, "");
        addLanguage(this, "");
        addLanguage(this, "", "", "");
        addLanguage(this, "", "", "");
        addLanguage(this, "", "", "");
        addLanguage(this, "", "", "");
        addLanguage(this, "", "");
        addLanguage(this, "", "");
        addLanguage(this, "", "", "");
        addLanguage(this, "", "");
        addLanguage(this, "", "");
        addLanguage(this, "", "");
        addLanguage(this, "", "", "");
        addLanguage(this, "");
        addLanguage(this, "", "");
        addLanguage(this, "", "");
        addLanguage(this, "", "");
        addLanguage(this, "", "", "");
        addLanguage(this, "", "");
        addLanguage(this, "", "");
        addLanguage(this, "", "");
        addLanguage(this, "", "");
        addLanguage(this, "ASIA")
    }

    private val SOURCE_TAGS = setOf(
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
             ""
    )

    /**
     * Ordinary words that could be read as codes; language() rejects them unless the token is
     * sure, and isEnglish() ignores a bare code found here.
     */
    private val EVERYDAY = setOf(
            "","","","","","","","","","",
            "","","","","","","","","","",
            "","","","","","","","","","",
            "","",""
    )

    private val OTHER_SCRIPT = Regex("")

    /**
     * This is the last check in isEnglish(). It matches whole words without regard to case.
     */
    private val FOREIGN_WORDS = Regex("\\b(GERMANY|FRANCE|ITALY|ESPAÑA|ESPANA|NORDIC|SVENSK|SVENSKA|DANSK|DANSKE|NORSK|NORGE|SUOMI|SUOMEN|TURKISH|TURKSIH|GREECE|GREEK|INDIA|INDIAN|HINDI|PERSIAN|KURDISH|HEBREW|ROMANIAN|BULGARIYA|HUNGARY|RUSSAIN|AFRICA|SOMALIA|PAKISTAN|PHILIPPINES|CHINA|NETHERLANDS|BELGIUM|VIDEOLAND|LATINO|QUÉBEC|MALTA|ALBANIA|POLSKA|ÍSLANDS|JOYN|OSN|MENA|ASIA|ARABIA|FRENCH|FRANÇAIS|FRANCAIS|GERMAN|DEUTSCH|SPANISH|ESPAÑOL|ESPANOL|CASTELLANO|ITALIAN|ITALIANO|PORTUGUESE|PORTUGUÊS|DUBLADO|LEGENDADO|DUTCH|POLISH|SWEDISH|NORWEGIAN|DANISH|FINNISH|RUSSIAN|UKRAINIAN|BULGARIAN|HUNGARIAN|CZECH|SLOVAK|SERBIAN|CROATIAN|BOSNIAN|ALBANIAN|MACEDONIAN|ARABIC|FARSI|URDU|PUNJABI|TAMIL|TELUGU|MALAYALAM|KANNADA|BENGALI|MARATHI|GUJARATI|BOLLYWOOD|TOLLYWOOD|VOSTFR|EX-YU|EXYU|BALKAN)\\b", RegexOption.IGNORE_CASE)

    /**
     * code is the canonical language code, english tells whether that code is in ENGLISH, and rest
     * is the listing after the tag.
     */
    class Tagged(val code: String, val english: Boolean, val rest: String)

    // Leading language tag of a name
    fun languageTag(name: String): Tagged? {
        val bracketed = leadingToken(name) ?: return null
        val token = bracketed.first
        val rest = bracketed.second
        // sure is passed as true whether or not the token was bracketed, so EVERYDAY words and
        // lower-case tokens are not rejected here, unlike in titleTag().
        val code = language(token, true) ?: return null
        return Tagged(code, code in ENGLISH, rest)
    }

    // true if the name speaks English
    fun isEnglish(name: String): Boolean {
        // A match for OTHER_SCRIPT rules out English before any tag is looked at.
        if (OTHER_SCRIPT.containsMatchIn(name)) return false
        val clean = Text.clean(name)
        val tagged = languageTag(clean)
        // A leading tag settles the answer either way. The later checks can only rule English out.
        if (tagged != null) return tagged.english
        val trailing = TRAILING_TAG.find(clean)
        if (trailing != null) {
            // Takes group 1, or group 2 when group 1 is empty.
            val tag = trailing.groupValues[1].ifEmpty { trailing.groupValues[2] }
            val code = language(tag, true)
            // A trailing tag that is English or unknown falls through to the next check.
            if (code != null && code !in ENGLISH) return false
        }
        val bare = BARE_CODE.find(clean)
        if (bare != null) {
            val letters = bare.groupValues[1]
            // A bare code counts only if it is a LANGUAGES key that is neither English nor an
            // everyday word.
            if (letters in LANGUAGES && letters !in ENGLISH && letters !in EVERYDAY) return false
        }
        // Both the raw and the cleaned name are tested, and a match in either one makes the name
        // non-English.
        return !FOREIGN_WORDS.containsMatchIn(name) && !FOREIGN_WORDS.containsMatchIn(clean)
    }

    // Name without its code
    fun withoutLanguage(name: String): String {
        val tagged = languageTag(name) ?: return name
        // If the tag is the whole name, the name is returned unchanged, so a non-blank name never
        // comes back blank.
        return if (tagged.rest.isBlank()) name else tagged.rest
    }

    private val TITLE_TAIL = Regex("")

    // Title with up to three leading tags stripped
    fun cleanTitle(name: String): String {
        var listing = Text.clean(name)
        // When titleTag returns null, return@repeat ends only that pass. Later passes see the same
        // listing and also get null, so stripping stops at the first piece that is not a tag.
        repeat(3) {
            listing = titleTag(listing) ?: return@repeat
        }
        val title = TITLE_TAIL.replace(listing, "").trim()
        // Falls back to the cleaned name, then to the raw name, if stripping left nothing.
        return title.ifEmpty { Text.clean(name).ifEmpty { name } }
    }

    // Rest of the listing after a leading tag made only of language or source words
    private fun titleTag(listing: String): String? {
        val bracketed = leadingToken(listing) ?: return null
        val token = bracketed.first
        val rest = bracketed.second
        val sure = bracketed.third
        // A tag that makes up the whole listing is kept, so the title is never emptied here.
        if (rest.isBlank()) return null
        val pieces = token.split(*charArrayOf()).filter { it.isNotEmpty() }
        // Every piece must be a language (checked with the token's sure flag) or a source tag. One
        // unknown piece keeps the whole tag.
        if (pieces.isNotEmpty() && pieces.all { language(it, sure) != null || it.uppercase() in SOURCE_TAGS }) return rest
        return null
    }

    // Token at the start of the listing, the rest of it, and whether the token was bracketed
    private fun leadingToken(listing: String): Triple<String, String, Boolean>? {
        val opened = listing.trimStart()
        if (opened.isEmpty()) return null
        // An opening parenthesis, square bracket or brace must be closed by its partner, and a
        // pipe is closed by another pipe.
        val close = when (opened[0]) {
            '(' -> ')'
            '[' -> ']'
            '{' -> '}'
            '|' -> '|'
            else -> null
        }
        if (close != null) {
            val end = opened.indexOf(close, 1)
            // end must be in 2..9, which limits the inner token to 1–8 characters: end 2 gives
            // substring(1, 2), one character, and end 9 gives eight.
            if (end !in 2..9) return null
            val token = opened.substring(1, end).trim()
            if (!TOKEN.matches(token)) return null
            return Triple(token, opened.substring(end + 1).trimStart(*charArrayOf()).trim(), true)
        }
        // Unbracketed path: group 1 of TAG_SEPARATOR is the token, the rest starts after the
        // match, and the token is marked not sure.
        val separator = TAG_SEPARATOR.find(opened) ?: return null
        return Triple(separator.groupValues[1], opened.substring(separator.range.last + 1).trim(), false)
    }

    // Language referred to by a name fragment or null
    fun language(token: String, sure: Boolean): String? {
        val word = token.trim().uppercase()
        // An unsure token counts only if it is already upper case and is not an everyday word.
        if (!sure && (word in EVERYDAY || token != word)) return null
        if (word in ENGLISH_TAGS) return ""
        LANGUAGES[word]?.let { return it }
        val country = Countries.known(word)
        // Countries is used only as a fallback, and only for words of 2 or 3 letters. Longer words
        // yield null even if Countries knows them.
        return country?.takeIf { word.length in 2..3 }
    }

    /**
     * Returns the tier and a position within that tier. The position is non-zero only for services
     * and genres.
     */
    fun rank(name: String, year: Int): Pair<Int, Int> {
        val title = withoutLanguage(Text.clean(name)).uppercase()
        // Padding with spaces lets hasWord's space-wrapped check match whole words at both ends.
        val words = " ${WORD_GAP.replace(title, " ").trim()} "
        // The order of the branches sets precedence: niche, kids and documentary come before new,
        // so a name with both a KIDS word and NETFLIX gets TIER_KIDS with 0.
        return when {
            NICHE.hasWord(words) -> TIER_NICHE to 0
            KIDS.hasWord(words) -> TIER_KIDS to 0
            DOCUMENTARY.hasWord(words) -> TIER_DOCS to 0
            NEW.hasWord(words) || words.contains(" $year ") -> TIER_NEW to 0
            // The position is the group's index, so a name matched only by the AMAZON/PRIME group
            // ranks (2, 3) and sorts before a HULU name at (2, 7).
            SERVICES.firstPosition(words) >= 0 -> TIER_SERVICES to SERVICES.firstPosition(words)
            GENRES.firstPosition(words) >= 0 -> TIER_GENRES to GENRES.firstPosition(words)
            else -> TIER_REST to 0
        }
    }

    /**
     * words must already be space-padded; a multi-word entry such as "JUST ADDED" matches only
     * when its words appear in a row, each one space apart.
     */
    private fun List<String>.hasWord(words: String) = any { words.contains(" $it ") }

    /**
     * Returns -1 when no group matches.
     */
    private fun List<List<String>>.firstPosition(words: String) = indexOfFirst { it.hasWord(words) }

    // Indices sorted by tier, position within the tier, variant names last, then original order
    fun order(names: List<String>, year: Int): List<Int> {
        // Each name is ranked once, not once per comparison.
        val ranks = names.map { rank(it, year) }
        // Example: for a COMEDY name and a NETFLIX name, the ranks are (3, 2) and (2, 0), giving
        // [1, 0]. The final index key keeps ties in input order.
        return names.indices.sortedWith(
                compareBy<Int>({ ranks[it].first }, { ranks[it].second }, { if (names[it].contains(VARIANT)) 1 else 0 }, { it })
        )
    }
}
