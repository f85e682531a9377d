package com.taldeno.gameday.tracks

import java.util.Locale

/**
 * Normalises language tags to a two-letter ISO 639-1 code (so `en-US` → `en`,
 * `fra` → `fr`, `ger` → `de`). Bibliographic three-letter codes come from a fixed
 * table; other three-letter codes are resolved through the JDK's ISO language list.
 */
object Languages {

    /**
     * Checked before the JDK list, so these codes resolve even where the JDK lists only the
     * terminology form.
     */
    private val BIBLIOGRAPHIC = mapOf(
        "fre" to "fr", "ger" to "de", "chi" to "zh", "dut" to "nl", "cze" to "cs",
        "gre" to "el", "per" to "fa", "rum" to "ro", "slo" to "sk", "alb" to "sq",
        "arm" to "hy", "baq" to "eu", "bur" to "my", "geo" to "ka", "ice" to "is",
        "mac" to "mk", "mao" to "mi", "may" to "ms", "tib" to "bo", "wel" to "cy",
    )

    // Three-letter -> two-letter, derived once from the JDK's ISO language list.
    // Languages without a non-empty three-letter code are skipped.
    private val THREE: Map<String, String> by lazy {
        Locale.getISOLanguages()
            .mapNotNull { two -> runCatching { Locale(two).isO3Language }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { it to two } }
            .toMap()
    }

    // Deprecated two-letter codes some sources still emit, to their modern form.
    private val OLD = mapOf("iw" to "he", "in" to "id", "ji" to "yi")

    // "no linguistic content" codes that must be filtered out rather than normalised.
    // Includes the empty string so a blank tag yields no language.
    private val NONE = setOf("und", "mul", "zxx", "mis", "qaa", "")

    /**
     * A fixed set of common languages offered for picking by hand.
     */
    val PICKABLE: List<String> = listOf(
        "en", "es", "fr", "de", "it", "pt",
        "nl", "pl", "tr", "el", "ar", "he", "hi", "th", "vi", "id", "ms", "tl",
        "zh", "ja", "ko", "ru", "sv", "da", "no", "fi",
    )

    /** The ISO 639-1 base code (`en-US` → `en`), or null for no-content tags. */
    fun base(code: String?): String? {
        if (code == null) return null
        // Only the primary subtag is kept, so "en-US", "en_GB" and " EN " all become "en" before
        // any lookup.
        val tag = code.trim().lowercase(Locale.ROOT).substringBefore('-').substringBefore('_')
        // A blank or whitespace-only tag trims to the empty string and is filtered here.
        if (tag in NONE) return null
        // Only three-letter tags are looked up; the bibliographic table wins over the JDK list,
        // and an unknown code passes through unchanged ("xyz" stays "xyz").
        val two = if (tag.length == 3) BIBLIOGRAPHIC[tag] ?: THREE[tag] ?: tag else tag
        // Applied after the three-letter step, so an old two-letter code like "iw" still maps to
        // "he".
        return OLD[two] ?: two
    }

    /** English display name (e.g. "English", "Spanish"), or null if unresolvable. */
    fun name(code: String?): String? {
        val two = base(code) ?: return null
        // Resolve against the full tag so a regional code keeps its region ("Chinese
        // (Simplified)", "English (United States)"). A name that merely echoes the
        // base code is dropped.
        val region = code!!.trim().replace('_', '-').substringAfter('-', "").takeIf { it.isNotEmpty() }
        val resolved = (if (region != null) Locale.forLanguageTag("$two-$region") else Locale(two))
            .getDisplayName(Locale.ENGLISH)
            .takeIf {
                // Rejects names that only echo the code, such as "xx" or "xx (US)" for an unknown
                // language.
                it.isNotBlank() &&
                    !it.equals(two, ignoreCase = true) &&
                    !it.startsWith("$two ", ignoreCase = true)
            }
        // Otherwise fall back to the bare language name, then to the upper-cased code.
        val language = resolved
            ?: Locale(two).getDisplayLanguage(Locale.ENGLISH).takeIf { it.isNotBlank() && !it.equals(two, ignoreCase = true) }
            ?: return two.uppercase(Locale.ROOT)
        // Only the first character is upper-cased; the rest keeps the JDK's casing.
        return language.replaceFirstChar { it.uppercase(Locale.ROOT) }
    }

    /** Native-language name (e.g. "Français"), used as a secondary label. */
    fun nativeName(code: String?): String? {
        val two = base(code) ?: return null
        // Names the language in itself, so "fr" gives "français"; the region is ignored.
        return Locale(two).getDisplayLanguage(Locale(two))
            .takeIf { it.isNotBlank() }
    }
}
