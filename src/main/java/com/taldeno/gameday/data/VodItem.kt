package com.taldeno.gameday.data

import com.taldeno.gameday.match.Text
import com.taldeno.gameday.naming.NamingProfile
import com.taldeno.gameday.naming.VodNaming
import kotlinx.serialization.Serializable

/** A movie or series in a provider's catalog. */
@Serializable
data class VodItem(
    val kind: VodKind,
    val id: Long,
    val name: String,
    val poster: String? = null,
    val rating: Double? = null,
    val added: Long = 0,
    val categoryId: String = "",
    val ext: String? = null,
    val plot: String? = null,
    val cast: String? = null,
    val genre: String? = null,
    val tmdb: String? = null,
    val backdrop: String? = null,
    val released: String? = null,
) {
    /**
     * Presentation title: the RICK profile uses [cleanTitle] (strips the leading category
     * prefix and trailing year / country tag), other profiles use [VodNaming.cleanTitle].
     */
    val title: String get() = if (ActiveProfile.current.kind == NamingProfile.Kind.RICK) cleanTitle(name) else VodNaming.cleanTitle(name)

    /** The 4-digit release year pulled from the name, e.g. "Title (2024) (NL)" → "2024". */
    val year: String? get() = Regex("""\((19|20)\d\d\)""").findAll(name).lastOrNull()?.value?.trim('(', ')')

    /** Same item without the heavy per-item detail (plot/cast/genre/backdrop/released). */
    fun bare(): VodItem = if (plot != null || cast != null || genre != null || backdrop != null || released != null)
        /**
         * Returns the same instance when no detail is set, so callers avoid a copy in that case.
         */
        copy(plot = null, cast = null, genre = null, backdrop = null, released = null) else this

    companion object {
        /** "NL - " / "EN - " leading catalog prefixes (1+ tags). */
        private val prefix = Regex("^([A-Z0-9+/]{2,6}\\s*-\\s*)+")

        /** Trailing release year and/or country tag: " (2026) (US)", " (2026)", " (US)". */
        private val tail = Regex("(\\s*\\((19|20)\\d\\d\\)|\\s*\\([A-Z]{2,3}\\))+\\s*$")

        fun cleanTitle(name: String): String {
            // The prefix is removed before the tail so that a name like "EN - NL - Title (2020)
            // (US)" loses both leading tags and both trailing tags, giving "Title".
            val stripped = prefix.replace(Text.clean(name), "")
            val title = tail.replace(stripped, "").trim()
            // Falls back to the raw name, not the cleaned one, when stripping leaves nothing, e.g.
            // a name that is only "NL - (2024)"; the result is never empty unless the name is.
            return title.ifEmpty { name }
        }
    }
}
