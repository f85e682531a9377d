/*
 * Orders stream options by descending score; equal scores compare as zero.
 */
package com.taldeno.gameday.match

/** Highest score first. */
class MatcherBestCopiesComparator : Comparator<StreamOption> {
    override fun compare(o1: StreamOption, o2: StreamOption): Int = compareValues(o2.score, o1.score)
}
