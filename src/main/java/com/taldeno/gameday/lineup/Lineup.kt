package com.taldeno.gameday.lineup

/**
 * The assembled, queryable lineup.
 */
class Lineup(
    /** Per provider, its channels. */
    val networks: Map<String, List<TvChannel>>,
    /** Local channels, each tagged with the markets it airs in. */
    val locals: List<TvChannel>,
    /** National-feed channels. */
    val nationalFeeds: List<TvChannel>,
    /** Regional groups, looked up by key via [market]. */
    val markets: List<Market>,
    /** Further channel groups — see [MoreGroup]. */
    val more: List<MoreGroup>,
    /** channelId → its [TvChannel] entry. */
    val entryOf: Map<Long, TvChannel>,
    /** For each group: each [TvSection] bucket's size. */
    val counts: Map<String, Map<TvSection, Int>>,
) {
    /** The regional group for [key], or null if there is none. */
    fun market(key: String): Market? = markets.firstOrNull { it.key == key }

    /** The subset of [locals] that air in [market]. */
    fun localsIn(market: String): List<TvChannel> = locals.filter { market in it.markets }

    /**
     * The shared EMPTY instance is safe to reuse because every collection it holds is empty and
     * read-only, so market() returns null and localsIn() returns an empty list for any key. Linear
     * scans in market() and localsIn() mean lookups cost one pass per call.
     */
    companion object {
        /** A lineup with every section empty. */
        val EMPTY = Lineup(emptyMap(), emptyList(), emptyList(), emptyList(), emptyList(), emptyMap(), emptyMap())
    }
}
