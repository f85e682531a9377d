/*
 * Orders items by the given comparator, breaking its ties by ascending channel id.
 */
package com.taldeno.gameday.lineup

class ChannelIdTieBreaker(private val thenBy: Comparator<TvClassifier.Item>) :
    Comparator<TvClassifier.Item> {
    override fun compare(a: TvClassifier.Item, b: TvClassifier.Item): Int =
        thenBy.compare(a, b).let { if (it == 0) compareValues(a.ch.id, b.ch.id) else it }
}
