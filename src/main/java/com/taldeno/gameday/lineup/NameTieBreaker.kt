/*
 * Uses the given comparator first, then case-sensitive channel name to settle ties.
 */
package com.taldeno.gameday.lineup

class NameTieBreaker(private val thenBy: Comparator<TvChannel>) : Comparator<TvChannel> {
    override fun compare(x: TvChannel, y: TvChannel): Int =
        thenBy.compare(x, y).let { if (it == 0) compareValues(x.name, y.name) else it }
}
