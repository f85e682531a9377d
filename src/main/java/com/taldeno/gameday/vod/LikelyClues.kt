package com.taldeno.gameday.vod

import com.taldeno.gameday.data.VodTitle

/**
 * Detection of a stream's *likely* audio tracks and subtitle languages from its metadata alone:
 * the listing title, the provider category, and the container format.
 *
 * Only phrases that read as explicit language/track metadata count; a bare language code does not.
 */
object LikelyClues {
    /**
     * Declaration order matters: the title-group overload uses maxOfOrNull, which ranks NONE below
     * WEAK below STRONG.
     */
    enum class Strength { NONE, WEAK, STRONG }

    private val MULTI_SUBS = Regex("""\bMULTI[\s-]?SUBS?\b""")
    private val ENGLISH_SUBS = Regex("""\b(EN|ENG|ENGLISH)[\s-]?(SUBS?|SUBTITLES?|SUBBED)\b|\bSUBS?[\s-]?(EN|ENG|ENGLISH)\b""")
    /**
     * Bare MULTI only counts at the end, after a dash, or in parentheses. For example, "Movie -
     * MULTI" matches but "MULTIPLEX" does not.
     */
    private val MULTI_AUDIO = Regex("""\bMULTI[\s-]?(AUDIO|LANG\w*)\b|\bDUAL[\s-]?AUDIO\b|\(MULTI\)|\bMULTI\s*$|-\s*MULTI\b""")

    /**
     * Strength for one stream's metadata. STRONG = explicit MULTI/ENG subtitle or audio language
     * phrasing in the name or category. WEAK = mkv container alone. NONE = neither.
     */
    fun of(name: String, category: String?, ext: String?): Strength {
        // The patterns are case-sensitive uppercase literals, so both texts are uppercased first.
        // A null category is simply dropped.
        val haystack = listOfNotNull(name, category).map { it.uppercase() }
        for (h in haystack) {
            if (MULTI_SUBS.containsMatchIn(h) || ENGLISH_SUBS.containsMatchIn(h) || MULTI_AUDIO.containsMatchIn(h)) {
                return Strength.STRONG
            }
        }
        // Any text clue wins before the container is checked. A null extension gives NONE, and
        // ".MKV" normalizes to "mkv".
        val extNorm = ext?.lowercase()?.trim('.') ?: return Strength.NONE
        return if (extNorm == "mkv") Strength.WEAK else Strength.NONE
    }

    /** Strength for a title group: the strongest clue across any of its stream copies. */
    fun of(title: VodTitle, categoryName: (String) -> String): Strength =
        title.copies.maxOfOrNull { of(it.item.name, categoryName(it.item.categoryId), it.item.ext) } ?: Strength.NONE
}
