/*
 * Orders items by their rank in the map, highest first; getValue throws for unmapped items.
 */
package com.taldeno.gameday.lineup

import kotlin.collections.getValue

class RankDescending(
    private val ranks: Map<TvClassifier.Item, Int>,
) : Comparator<TvClassifier.Item> {
    override fun compare(a: TvClassifier.Item, b: TvClassifier.Item): Int =
        compareValues(ranks.getValue(b), ranks.getValue(a))
}
