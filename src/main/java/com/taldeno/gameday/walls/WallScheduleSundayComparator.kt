package com.taldeno.gameday.walls

/**
 * Orders Sunday events by start date, soonest first.
 */
internal class WallScheduleSundayComparator<T> : Comparator<T> {
    /**
     * Items must be WallDate; anything else throws ClassCastException despite the generic type.
     */
    override fun compare(first: T, second: T): Int =
        compareValues((first as WallDate).start, (second as WallDate).start)
}
