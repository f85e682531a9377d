/*
 * Adapts a list of names to Kotlin's Grouping by keying each name by itself, so eachCount or fold
 * tallies exact duplicates.
 */
package com.taldeno.gameday.lineup

import kotlin.collections.Grouping

/**
 * Identity key: equal strings fall into the same group.
 */
class NameGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
