/*
 * Orders groups by the given comparator, then by section enum declaration order for ties.
 */
package com.taldeno.gameday.lineup

class SectionTieBreaker(private val thenBy: Comparator<MoreGroup>) : Comparator<MoreGroup> {
    override fun compare(a: MoreGroup, b: MoreGroup): Int =
        thenBy.compare(a, b).let { if (it == 0) compareValues(a.section.ordinal, b.section.ordinal) else it }
}
