/*
 * Applies the given comparator, then breaks ties by section declaration order reversed, so a later
 * enum constant sorts first.
 */
package com.taldeno.gameday.lineup

class SectionDescendingTieBreaker(private val thenByDescending: Comparator<Map.Entry<TvSection, Int>>) :
    Comparator<Map.Entry<TvSection, Int>> {
    override fun compare(a: Map.Entry<TvSection, Int>, b: Map.Entry<TvSection, Int>): Int =
        thenByDescending.compare(a, b).let {
            if (it == 0) compareValues(b.key.ordinal, a.key.ordinal) else it
        }
}
