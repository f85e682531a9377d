/*
 * Lets Kotlin's grouping operations, such as eachCount or fold, bucket queued titles by source.
 */
package com.taldeno.gameday

import com.taldeno.gameday.vod.QueueSource
import com.taldeno.gameday.vod.QueueTitle

import kotlin.collections.Grouping

/** Groups queued titles by their source. */
class QueueTitleGrouping(private val items: Iterable<QueueTitle>) : Grouping<QueueTitle, QueueSource> {
    override fun sourceIterator(): Iterator<QueueTitle> = items.iterator()

    /**
     * Titles with equal source values fall into one group.
     */
    override fun keyOf(element: QueueTitle): QueueSource = element.source
}
