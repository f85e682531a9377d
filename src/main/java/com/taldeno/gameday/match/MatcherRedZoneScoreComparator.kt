/*
 * Ranks stream options by descending score by swapping the compared arguments.
 */
package com.taldeno.gameday.match

/** Highest score first. */
class MatcherRedZoneScoreComparator : Comparator<StreamOption> {
    override fun compare(o1: StreamOption, o2: StreamOption): Int {
        return compareValues(o2.score, o1.score)
    }
}
