package com.taldeno.gameday.lineup

/**
 * Orders channels by the rank Rail.networkOrder gives their affiliate, ascending.
 */
class NetworkOrderComparator : Comparator<TvChannel> {
    override fun compare(x: TvChannel, y: TvChannel): Int =
        compareValues(Rail.networkOrder(x.affiliate), Rail.networkOrder(y.affiliate))
}
