/*
 * Breaks ties left by the wrapped comparator with natural string order of the entry keys.
 */
package com.taldeno.gameday.lineup

class EntryKeyTieBreakerSecond(private val thenBy: Comparator<Map.Entry<String, Int>>) :
    Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int =
        thenBy.compare(a, b).let { if (it == 0) compareValues(a.key, b.key) else it }
}
