package com.taldeno.gameday.lineup

/**
 * Orders channels by the rank TvClassifier.networkOrder gives their affiliate, ascending.
 */
class NetworkOrderComparator : Comparator<TvChannel> {
    override fun compare(x: TvChannel, y: TvChannel): Int =
        compareValues(TvClassifier.networkOrder(x.affiliate), TvClassifier.networkOrder(y.affiliate))
}
