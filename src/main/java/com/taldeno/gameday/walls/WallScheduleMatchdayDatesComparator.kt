package com.taldeno.gameday.walls

/**
 * Orders matchday dates by start date, soonest first.
 */
internal class WallScheduleMatchdayDatesComparator<T> : Comparator<T> {
    /**
     * Items must be WallDate, or the cast throws; null starts sort first.
     */
    override fun compare(first: T, second: T): Int =
        compareValues((first as WallDate).start, (second as WallDate).start)
}
