package com.taldeno.gameday.lineup

/**
 * Context hints derived from the device timezone. [regions] are region substrings;
 * [preferWest] is set for western North American and Pacific zones.
 */
class Hints(val regions: Set<String>, val preferWest: Boolean) {
    companion object {
        /**
         * Maps a timezone id to region hints; every zone also gets "london".
         */
        fun forZone(zoneId: String): Hints {
            val regions = when (zoneId) {
                "Australia/Adelaide", "Australia/South" -> setOf("adelaide", "")
                "Australia/Melbourne", "Australia/Victoria" -> setOf("melbourne", "")
                "Australia/Broken_Hill" -> setOf("adelaide", "")
                "Australia/Brisbane", "Australia/Queensland", "Australia/Lindeman" ->
                    setOf("brisbane", "", "gold coast")
                "Australia/Perth", "Australia/West" -> setOf("perth", "")
                "Australia/Hobart", "Australia/Tasmania" -> setOf("hobart", "")
                "Australia/Canberra", "Australia/ACT" -> setOf("canberra", "act")
                "Australia/Darwin", "Australia/North" -> setOf("darwin", "")
                else -> setOf("", "")
            }
            val preferWest = zoneId in setOf(
                "America/Los_Angeles", "US/Pacific", "America/Vancouver",
                "Pacific/Honolulu", "America/Anchorage")
            return Hints(regions + "london", preferWest)
        }
    }
}
