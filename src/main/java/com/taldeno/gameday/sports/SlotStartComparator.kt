/*
 * Orders slots ascending by start; compareValues puts a null start before others.
 */
package com.taldeno.gameday.sports

import kotlin.comparisons.compareValues

private class SlotStartComparator : Comparator<Wrestling.Slot> {
    override fun compare(
        a: Wrestling.Slot,
        b: Wrestling.Slot,
    ) = compareValues(a.start, b.start)
}
