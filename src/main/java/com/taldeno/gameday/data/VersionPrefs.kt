/*
 * Holds version preferences and steps each one through its choices in a cycle, every step
 * returning a new copy; the companion maps country codes to a default language.
 */
package com.taldeno.gameday.data

/**
 * Предпочтения выбора версии: основной язык, второй язык и потолок качества.
 */
data class VersionPrefs(
    val language: String = "EN",          // первый приоритет
    val second: String? = null,           // запасной язык, если основного нет
    val quality: QualityCap = QualityCap.BEST,
) {
    /**
     * Wraps to the first entry after the last, and also when the language is absent from PICKABLE
     * (indexOf gives -1); second is cleared if it equals the new language.
     */
    fun nextLanguage() = Lang.PICKABLE.let { it[(it.indexOf(language) + 1) % it.size] }
        .let { next -> copy(language = next, second = second?.takeIf { it != next }) }
    /**
     * Cycles null, then every pickable language except the main one, then back to null.
     */
    fun nextSecond() = copy(second = ((listOf(null) + Lang.PICKABLE.filter { it != language }).let { it[(it.indexOf(second) + 1) % it.size] }))
    /**
     * After the last QualityCap entry it wraps to the first.
     */
    fun nextQuality() = copy(quality = QualityCap.entries[(quality.ordinal + 1) % QualityCap.entries.size])

    val languageLabel get() = Lang(language).label
    val secondLabel get() = second?.let { Lang(it).label } ?: "None"

    /**
     * languageFor upper-cases codes and takes the first one found, so ["xx", "at"] gives "DE"; no
     * match or an empty list gives "EN".
     */
    companion object {
        /** Код страны → язык по умолчанию. */
        private val COUNTRY_LANGUAGE = mapOf(
            "FR" to "FR", "DE" to "DE", "AT" to "DE", "ES" to "ES", "MX" to "ES",
            "AR" to "ES", "CO" to "ES", "CL" to "ES", "PE" to "ES", "IT" to "IT",
            "PT" to "PT", "BR" to "PT", "NL" to "NL", "PL" to "PL", "TR" to "TR",
            "GR" to "EL", "IN" to "HI", "SA" to "AR", "AE" to "AR", "EG" to "AR",
            "MA" to "AR", "UK" to "EN", "GB" to "EN", "US" to "EN", "AU" to "EN",
            "CA" to "EN", "IE" to "EN", "NZ" to "EN",
        )

        /** Язык первой известной страны из списка, иначе "EN". */
        fun languageFor(countries: List<String>): String =
            countries.firstNotNullOfOrNull { COUNTRY_LANGUAGE[it.uppercase()] } ?: "EN"
    }
}
