package com.taldeno.gameday.match

/** Orders leagues by their group's declaration order. */
class LeagueGroupComparator : Comparator<League> {
    /**
     * Reordering the group enum changes the order of leagues.
     */
    override fun compare(o1: League, o2: League): Int = compareValues(o1.group.ordinal, o2.group.ordinal)
}
