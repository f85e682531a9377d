/*
 * Two-level comparator: the third component is consulted only when the lane reports a tie.
 */
package com.taldeno.gameday.sports

import kotlin.comparisons.compareValues

/** Orders by [lane], then by the third component, descending. */
private class ShowOfThirdDescendingComparator(
    private val lane: Comparator<Triple<Any?, Int, Comparable<*>?>>,
) : Comparator<Triple<Any?, Int, Comparable<*>?>> {
    /**
     * Swapping b and a reverses the order, so a null third sorts after any non-null one.
     */
    override fun compare(
        a: Triple<Any?, Int, Comparable<*>?>,
        b: Triple<Any?, Int, Comparable<*>?>,
    ) = lane.compare(a, b).takeIf { it != 0 } ?: compareValues(b.third, a.third)
}
