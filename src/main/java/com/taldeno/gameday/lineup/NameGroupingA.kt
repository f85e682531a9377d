/*
 * Groups strings by themselves, so folds such as eachCount tally each distinct name.
 */
package com.taldeno.gameday.lineup

import kotlin.collections.Grouping

class NameGroupingA(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
