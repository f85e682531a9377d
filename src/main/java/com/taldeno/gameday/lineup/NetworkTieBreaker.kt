/*
 * Settles ties from the given comparator by each affiliate's Rail.networkOrder rank, lower ranks
 * first.
 */
package com.taldeno.gameday.lineup

class NetworkTieBreaker(private val thenBy: Comparator<TvChannel>) : Comparator<TvChannel> {
    override fun compare(x: TvChannel, y: TvChannel): Int =
        thenBy.compare(x, y).let { if (it == 0) compareValues(Rail.networkOrder(x.affiliate), Rail.networkOrder(y.affiliate)) else it }
}
