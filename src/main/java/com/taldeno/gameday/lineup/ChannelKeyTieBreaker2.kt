/*
 * Applies the given channel comparator first and, only when it returns zero, compares keys
 * ascending.
 */
package com.taldeno.gameday.lineup

class ChannelKeyTieBreaker2(private val thenBy: Comparator<TvChannel>) :
    Comparator<TvChannel> {
    override fun compare(a: TvChannel, b: TvChannel): Int =
        thenBy.compare(a, b).let { if (it == 0) compareValues(a.key, b.key) else it }
}
