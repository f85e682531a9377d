package com.taldeno.gameday.data

import com.taldeno.gameday.match.Text
import com.taldeno.gameday.naming.CountryRule
import com.taldeno.gameday.naming.NamingProfile

/**
 * One live channel. [name] is the raw provider name; the user-facing [title] is
 * derived from it for the active naming profile and cached until that profile changes.
 */
data class LiveChannel(
    val id: Long,
    val name: String,
    val categoryId: String,
    val icon: String?,
    val hasGuide: Boolean = false,
    val archiveDays: Int = 0,
    val epgId: String? = null,
) {
    /**
     * Set lazily on first read of title; kept out of the constructor so equals, hashCode and copy
     * ignore it.
     */
    private var titled: Titled? = null

    val title: String
        get() {
            val active = ActiveProfile.current
            // Identity, not equality: a newly set profile always recomputes, even one equal to the
            // cached one.
            titled?.let { if (it.profile === active) return it.text }
            // Caches the profile together with its text, so a later profile change is noticed on
            // the next read.
            return Titled(active, titleFor(active)).also { titled = it }.text
        }

    private class Titled(
        val profile: NamingProfile,
        val text: String,
    )

    private fun titleFor(p: NamingProfile): String {
        /**
         * This profile only strips a leading code, e.g. "SP: Match" becomes "Match"; its country
         * rules are not consulted.
         */
        if (p.kind == NamingProfile.Kind.RICK) {
            // Drop a two to four letter prefix followed by a colon, e.g. "SP:".
            return RICK_PREFIX.replace(Text.clean(name), "")
        }
        // The first country rule that matches the name strips its marker.
        val hit = p.channelCountry.firstNotNullOfOrNull { it.find(name) }
        // Fall back to the raw name when nothing matched or stripping left nothing.
        val stripped = hit?.strip(name)
        /**
         * E.g. a name that is only its country marker strips to blank, so the raw name is shown
         * instead.
         */
        return Text.clean(if (stripped.isNullOrBlank()) name else stripped)
    }

    private companion object {
        /**
         * Anchored at the start, so a colon later in the name is left alone.
         */
        val RICK_PREFIX = Regex("""^[A-Za-z]{2,4}\s*:\s*""")
    }
}
