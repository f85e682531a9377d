package com.taldeno.gameday

import com.taldeno.gameday.vod.QueueTitle

import kotlin.collections.Grouping

/** Groups queued titles by their source. */
class QueueTitleGrouping(private val items: Iterable<QueueTitle>) : Grouping<QueueTitle, Any?> {
    /**
     * A fresh iterator on each call, so the grouping can be run more than once.
     */
    override fun sourceIterator(): Iterator<QueueTitle> = items.iterator()

    /**
     * Elements with a null source form one group under the null key.
     */
    override fun keyOf(element: QueueTitle): Any? = element.source
}
