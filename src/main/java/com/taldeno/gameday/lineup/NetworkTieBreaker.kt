package com.taldeno.gameday.lineup

/**
 * Network order is consulted only when the wrapped comparator ties.
 */
class NetworkTieBreaker(private val thenBy: Comparator<TvChannel>) : Comparator<TvChannel> {
    override fun compare(x: TvChannel, y: TvChannel): Int =
        thenBy.compare(x, y).let { if (it == 0) compareValues(TvClassifier.networkOrder(x.affiliate), TvClassifier.networkOrder(y.affiliate)) else it }
}
