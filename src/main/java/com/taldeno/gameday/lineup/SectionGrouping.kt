/*
 * Groups items by their section; an item with a null section throws NullPointerException during
 * the fold.
 */
package com.taldeno.gameday.lineup

import kotlin.collections.Grouping

class SectionGrouping(private val source: Iterable<TvClassifier.Item>) :
    Grouping<TvClassifier.Item, TvSection> {
    override fun sourceIterator(): Iterator<TvClassifier.Item> = source.iterator()
    override fun keyOf(element: TvClassifier.Item): TvSection = element.section!!
}
