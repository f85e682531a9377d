/*
 * Descending score order: passing o2 before o1 reverses compareValues.
 */
package com.taldeno.gameday.match

/** Highest score first. */
class MatcherStreamsForComparator : Comparator<StreamOption> {
    override fun compare(o1: StreamOption, o2: StreamOption): Int = compareValues(o2.score, o1.score)
}
