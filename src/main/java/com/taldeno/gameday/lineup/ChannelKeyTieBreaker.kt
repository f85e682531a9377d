/*
 * Orders channels by the given comparator, breaking its ties by ascending channel key.
 */
package com.taldeno.gameday.lineup

class ChannelKeyTieBreaker(private val thenBy: Comparator<TvChannel>) :
    Comparator<TvChannel> {
    override fun compare(a: TvChannel, b: TvChannel): Int =
        thenBy.compare(a, b).let { if (it == 0) compareValues(a.key, b.key) else it }
}
