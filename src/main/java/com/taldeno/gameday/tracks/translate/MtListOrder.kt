package com.taldeno.gameday.tracks.translate

import com.taldeno.gameday.tracks.Languages

/**
 * Pure ordering and lookup for the translation-language dropdown: which languages are
 * suggested, the order of the rows, and where a letter jump lands.
 */
object MtListOrder {
    /** Region codes that mean Traditional Chinese when no script is given. */
    private val TRADITIONAL = setOf("TW", "HK", "MO")

    /**
     * The catalogue code a subtitle language tag names, or null when it is not among [codes].
     * Norwegian variants map to `nb`, `fil` to `tl`, and Chinese is split by script, or by
     * region when no script is given.
     */
    fun codeFor(
        language: String?,
        script: String? = null,
        region: String? = null,
        codes: Set<String>,
    ): String? {
        // An unknown or null tag gives null before any mapping is tried.
        var base = Languages.base(language) ?: return null
        base = when (base) {
            "nn" -> "nb"
            "no" -> "nb"
            "fil" -> "tl"
            "zh" -> when {
                // A script is checked before the region. Any script other than Hant counts as
                // Simplified, even when the region is TW.
                script.equals("Hant", true) -> "zh-Hant"
                !script.isNullOrEmpty() -> "zh-Hans"
                region?.uppercase() in TRADITIONAL -> "zh-Hant"
                else -> "zh-Hans"
            }
            else -> base
        }
        // A mapped code the catalogue does not offer still yields null, such as zh-Hant when only
        // zh-Hans is offered.
        return base.takeIf { it in codes }
    }

    /**
     * Suggested codes, in order: the device's language, the subtitles' language, then the
     * installed models in alphabetical order. Only offered codes, each once.
     */
    fun suggested(
        languages: List<MtLanguage>,
        device: String?,
        subtitles: String?,
        installed: Set<String>,
    ): List<String> {
        val codes = languages.mapTo(mutableSetOf()) { it.code }
        // The device value must equal a full catalogue code, since it is not mapped through
        // codeFor. Null or unmatched entries are left out.
        val available = listOfNotNull(
            device?.takeIf(codes::contains),
            codeFor(subtitles, codes = codes),
        )
        val installedFirst = az(languages).map { it.code }.filter(installed::contains)
        // distinct keeps the first occurrence, so a device or subtitle code that is also installed
        // stays near the top.
        return (available + installedFirst).distinct()
    }

    /**
     * The dropdown's rows: the suggestions on top, then every other language alphabetically.
     * Each code appears exactly once; suggested codes that are not offered are dropped.
     */
    fun rows(languages: List<MtLanguage>, suggested: List<String>): List<MtListRow> {
        // Suggestions keep their given order. The first language per code wins, and codes with no
        // matching language are skipped.
        val above = suggested
            .mapNotNull { code -> languages.firstOrNull { it.code == code } }
            .distinctBy { it.code }
        val aboveCodes = above.mapTo(mutableSetOf()) { it.code }
        return above.map { MtListRow(it, suggested = true)} +
            az(languages)
                .filter { it.code !in aboveCodes }
                .map { MtListRow(it, suggested = false) }
    }

    /** The languages, one per code, sorted by name ignoring case. */
    fun az(languages: List<MtLanguage>): List<MtLanguage> =
        languages.distinctBy { it.code }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })

    /** A language's letter section: the first char of its name, uppercased, or '?' for an empty name. */
    fun initial(lang: MtLanguage): Char = lang.name.firstOrNull()?.uppercaseChar() ?: '?'

    /**
     * The row a letter jump from [index] lands on. Forward goes to the first row of the next
     * letter; backward goes to the first row of the current letter, or of the previous letter
     * when already there. From a suggestion, forward goes to the first alphabetical row.
     * Null when there is nowhere to go.
     */
    fun jump(rows: List<MtListRow>, index: Int, forward: Boolean): Int? {
        rows.getOrNull(index) ?: return null
        // These are the alphabetical rows. They follow az order, so their initials never decrease,
        // which the comparisons below rely on.
        val named = rows.indices.filter { !rows[it].suggested }
        if (named.isEmpty()) return null
        val current = rows[index]
        // A suggestion has no letter to jump from.
        if (current.suggested) return if (forward) named.first() else null
        val here = initial(current.lang)
        // A match always exists, because the current row is itself one of the alphabetical rows.
        val section = named.first { initial(rows[it].lang) == here }
        // Null when the current letter is the last one.
        if (forward) return named.firstOrNull { initial(rows[it].lang) > here }
        if (index != section) return section
        val previous = named.lastOrNull { initial(rows[it].lang) < here } ?: return null
        // With initials A, A, B, B, C, going backward from the first C lands on the first B, not
        // on the row just above it.
        return named.first { initial(rows[it].lang) == initial(rows[previous].lang) }
    }
}
