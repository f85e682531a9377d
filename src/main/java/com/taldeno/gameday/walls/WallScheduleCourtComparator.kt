package com.taldeno.gameday.walls

/**
 * Orders court events by start date, soonest first.
 */
internal class WallScheduleCourtComparator<T> : Comparator<T> {
    /**
     * Items must be WallDate; anything else throws ClassCastException despite the generic type.
     */
    override fun compare(first: T, second: T): Int =
        compareValues((first as WallDate).start, (second as WallDate).start)
}
