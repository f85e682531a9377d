/*
 * Orders markets by the given comparator, settling its ties by ascending market name.
 */
package com.taldeno.gameday.lineup

class MarketNameTieBreaker(private val thenBy: Comparator<Market>) : Comparator<Market> {
    override fun compare(a: Market, b: Market): Int =
        thenBy.compare(a, b).let { if (it == 0) compareValues(a.name, b.name) else it }
}
