/*
 * Orders section-to-count entries by count ascending, ignoring which section each entry holds.
 */
package com.taldeno.gameday.lineup

class SectionTotalComparator : Comparator<Map.Entry<TvSection, Int>> {
    override fun compare(a: Map.Entry<TvSection, Int>, b: Map.Entry<TvSection, Int>): Int =
        compareValues(a.value, b.value)
}
