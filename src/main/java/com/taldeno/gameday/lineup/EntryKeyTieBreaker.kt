/*
 * Applies the given entry comparator and, when it reports equality, orders by key ascending.
 */
package com.taldeno.gameday.lineup

class EntryKeyTieBreaker(private val thenBy: Comparator<Map.Entry<String, Int>>) :
    Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int =
        thenBy.compare(a, b).let { if (it == 0) compareValues(a.key, b.key) else it }
}
