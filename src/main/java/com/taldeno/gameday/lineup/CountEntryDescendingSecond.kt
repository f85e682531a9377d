/*
 * Sorts entries by Int value, highest first; equal values compare as zero.
 */
package com.taldeno.gameday.lineup

class CountEntryDescendingSecond : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int =
        compareValues(b.value, a.value)
}
