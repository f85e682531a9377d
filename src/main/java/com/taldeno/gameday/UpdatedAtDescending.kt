package com.taldeno.gameday

/** Watch entries, most recently updated first. */
class UpdatedAtDescending<T> : Comparator<WatchEntry> {
    /**
     * Arguments are swapped, so larger updatedAt values sort first.
     */
    override fun compare(a: WatchEntry, b: WatchEntry) = compareValues(b.updatedAt, a.updatedAt)
}
