/*
 * Orders triples by the Int second component only, ascending; first and third components are
 * ignored.
 */
package com.taldeno.gameday.sports

import kotlin.comparisons.compareValues

private class ShowOfSecondComparator : Comparator<Triple<Any?, Int, Comparable<*>?>> {
    override fun compare(
        a: Triple<Any?, Int, Comparable<*>?>,
        b: Triple<Any?, Int, Comparable<*>?>,
    ) = compareValues(a.second, b.second)
}
