package com.taldeno.gameday.lineup

/**
 * Which broadcast source feeds the active feed, identified by [key].
 *
 * [Row] lists a country's networks per sport (null = All).
 */
sealed class TvSource(val key: String) {
    /**
     * Key is "net:<country>:<genre name>", with a null genre written as "ALL", e.g. "net:US:ALL".
     */
    data class Row(val country: String, val genre: Genre?) :
        TvSource("net:$country:${genre?.name ?: "ALL"}")

    /** A channel group, by category id. */
    data class Group(val categoryId: String) : TvSource("more:p:$categoryId")

    /**
     * Favorite channels. The key has no prefix and no parameters, like the other objects.
     */
    data object Favorites : TvSource("favorites")

    /** Hidden channels. */
    data object Hidden : TvSource("hidden")

    /** Search results. */
    data object Search : TvSource("search")

    /** Recent channels. */
    data object Recent : TvSource("recent")

    /** Other (catch-all) networks. */
    data object Other : TvSource("more:other")

    /** "By country": the list of other countries. */
    data object OtherCountries : TvSource("countries:other")

    /** "By city": the list of other cities. */
    data object OtherCities : TvSource("cities:other")

    /** A single country's channels, from "By country". */
    data class OtherCountry(val code: String) : TvSource("country:$code")

    /**
     * Channels airing now, under the fixed key "onnow".
     */
    data object OnNow : TvSource("onnow")

    /** A country's local channels (key "loc:<country>"). */
    data class Locals(val country: String) : TvSource("loc:$country")

    /** A category page, by category id. */
    data class More(val categoryId: String) : TvSource("more:g:$categoryId")
}
