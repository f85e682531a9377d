package com.taldeno.gameday.ui

import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.SportGroup

/** What the rail is narrowed to: one league, or a sport of them. */
internal sealed class HomeFilter {
    /** A string naming this filter. */
    abstract val key: String
    /**
     * Each filter is a data class, so equal filters compare equal and the chip lookup in selected
     * works by value.
     */
    abstract val leagues: Set<League>

    data class One(
        val league: League,
    ) : HomeFilter() {
        override val key: String get() = league.name
        override val leagues: Set<League> get() = setOf(league)
    }

    data class Sport(
        val group: SportGroup,
    ) : HomeFilter() {
        override val key: String get() = "sport:${group.name}"
        /**
         * Rebuilt on each read from every League whose group matches; a sport with no leagues
         * gives an empty set.
         */
        override val leagues: Set<League> get() = League.entries.filter { it.group == group }.toSet()
    }
}
