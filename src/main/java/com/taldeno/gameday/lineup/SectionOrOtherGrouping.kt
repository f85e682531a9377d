/*
 * Groups items by section, collecting items with no section under MORE_OTHER together with any
 * already assigned there.
 */
package com.taldeno.gameday.lineup

import kotlin.collections.Grouping

class SectionOrOtherGrouping(private val source: Iterable<TvClassifier.Item>) :
    Grouping<TvClassifier.Item, TvSection> {
    override fun sourceIterator(): Iterator<TvClassifier.Item> = source.iterator()
    override fun keyOf(element: TvClassifier.Item): TvSection =
        element.section ?: TvSection.MORE_OTHER
}
