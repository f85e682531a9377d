/*
 * Orders string-to-count map entries by count, largest first; keys are ignored.
 */
package com.taldeno.gameday.lineup

class CountEntryDescending : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int =
        compareValues(b.value, a.value)
}
