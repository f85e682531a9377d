package com.taldeno.gameday.data

/**
 * A language code with display helpers. A label is its name in English plus a `" subtitles"`
 * suffix for subtitle variants. Regional tags like `"QC"` / `"LA"` map to their base languages
 * and show their full name.
 */
data class Lang(val code: String, val subs: Boolean = false) {
    /**
     * The sentinel codes UNKNOWN and MULTI are plain Langs, so they compare equal to any Lang
     * built from the same code.
     */
    companion object {
        val UNKNOWN = Lang("??")
        val MULTI = Lang("MULTI")
        val ENGLISH = Lang("EN")

        /**
         * Any code missing from this map is labelled "Other". "??" is absent, so UNKNOWN's label
         * is "Other".
         */
        val LANG_NAMES: Map<String, String> = mapOf(
            "EN" to "English", "FR" to "French",
            "QC" to "French (Canada)",
            "ES" to "Spanish",
            "LA" to "Spanish (Latin America)",
            "DE" to "German",
            "IT" to "Italian", "PT" to "Portuguese", "NL" to "Dutch", "PL" to "Polish",
            "TR" to "Turkish", "AR" to "Arabic", "EL" to "Greek", "HI" to "Hindi",
            "TA" to "Tamil", "TE" to "Telugu", "ML" to "Malayalam", "KN" to "Kannada",
            "PA" to "Punjabi", "GU" to "Gujarati", "UR" to "Urdu", "BN" to "Bengali",
            "FA" to "Persian", "KU" to "Kurdish", "HE" to "Hebrew",
            "RU" to "Russian", "RO" to "Romanian", "BG" to "Bulgarian", "HU" to "Hungarian",
            "SV" to "Swedish", "DA" to "Danish", "NO" to "Norwegian", "FI" to "Finnish", "IS" to "Icelandic",
            "NORDIC" to "Nordic", "SQ" to "Albanian", "EXYU" to "Ex-Yu", "MT" to "Maltese",
            "TL" to "Filipino", "ZH" to "Chinese", "JA" to "Japanese", "KO" to "Korean", "SO" to "Somali",
            "CS" to "Czech", "SK" to "Slovak", "HR" to "Croatian", "SR" to "Serbian",
            "MULTI" to "Multi-language",
        )

        /** Language codes offered for picking. */
        val PICKABLE: List<String> = listOf(
            "EN", "FR", "ES", "DE", "IT", "PT", "NL", "PL", "TR", "AR", "EL", "HI",
        )

        /** Regional codes mapped to their base language (LA is Spanish, QC is French). */
        private val BASE: Map<String, String> = mapOf("LA" to "ES", "QC" to "FR")

        /**
         * Inverse of [key]: "FR+S" gives Lang("FR", subs = true) with label "French subtitles",
         * and "FR" gives plain French. A trailing "+S" is stripped exactly once.
         */
        fun of(key: String): Lang =
            if (key.endsWith("+S")) Lang(key.dropLast(2), subs = true) else Lang(key)
    }

    /** The base language: a regional code's language, or the code itself. */
    val base: String
        get() = BASE[code] ?: code

    /** Key that keeps subtitle variants apart: the code, plus "+S" for subtitles. */
    val key: String
        get() = if (subs) "$code+S" else code

    /** English name ("Other" when unknown), plus " subtitles" for subtitle tracks. */
    val label: String
        get() = (LANG_NAMES[code] ?: "Other") + if (subs) " subtitles" else ""
}
