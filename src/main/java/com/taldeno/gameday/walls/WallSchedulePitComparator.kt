package com.taldeno.gameday.walls

/**
 * Orders calendar entries by start time, earliest first.
 */
internal class WallSchedulePitComparator<T> : Comparator<T> {
    /**
     * Items must be CalEntry; anything else throws ClassCastException despite the generic type.
     */
    override fun compare(first: T, second: T): Int =
        compareValues((first as CalEntry).start, (second as CalEntry).start)
}
