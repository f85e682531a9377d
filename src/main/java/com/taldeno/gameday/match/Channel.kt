/*
 * Builds Channel values from raw catalogue entries, caching for each category its normalized form
 * and a country derived from it. Under the RICK profile the country comes only from a prefix on
 * the category. Other profiles use the groupCountries map first and fall back to ProfileDetector
 * on the channel name.
 */
package com.taldeno.gameday.match

import com.taldeno.gameday.naming.NamingProfile
import com.taldeno.gameday.naming.ProfileDetector

/** A catalogue channel with its normalized name, category and country. */
class Channel(
    val id: Long,
    val name: String,
    val category: String,
    val norm: String,
    val catNorm: String,
    val country: String,
    /** catchup/timeshift window in days; 0 = none. */
    val archiveDays: Int = 0,
    val epgId: String? = null,
) {
    class Factory(
        private val profile: NamingProfile = NamingProfile.RICK,
        private val groupCountries: Map<String, String> = emptyMap(),
    ) {
        /**
         * Keyed by the exact category string; each entry holds the normalized category and its
         * country, which may be an empty string.
         */
        private val groups = HashMap<String, Pair<String, String>>()
        private val rick = profile.kind == NamingProfile.Kind.RICK

        fun create(
            id: Long,
            name: String,
            category: String,
            archiveDays: Int = 0,
            epgId: String? = null,
        ): Channel {
            val (catNorm, _) = group(category)
            // Non-rick profiles fold the name before normalizing and country lookup.
            val key = if (rick) name else Text.fold(name)
            return Channel(
                id, name, category,
                Text.norm(key), catNorm,
                country(key, category), archiveDays, epgId,
            )
        }

        fun country(name: String, category: String): String {
            val (_, group) = group(category)
            // A RICK category without a prefix yields an empty country, and the detector is not
            // consulted.
            if (rick || group.isNotEmpty()) return group
            return ProfileDetector.channelCountry(profile, name) ?: ""
        }

        private fun group(category: String): Pair<String, String> = groups.getOrPut(category) {
            val catNorm = Text.norm(category)
            val group = if (rick) {
                // e.g. "nz: Sport" gives "NZ", while "Sky Sports | x" gives "" because the letters
                // must be followed only by optional spaces and then | or :.
                countryPrefix.find(category)?.groupValues?.get(1)?.uppercase().orEmpty()
            } else {
                groupCountries[category].orEmpty()
            }
            catNorm to group
        }
    }

    private companion object {
        // Country prefix of a category, e.g. "AUS| 24/7 ..." or "NZ: ...".
        val countryPrefix = Regex("""^\s*([A-Za-z]{2,4})\s*[|:]""")
    }
}
