package com.taldeno.gameday.match

/** Channels with an archive first. */
class MatcherCarriersArchiveComparator : Comparator<Channel> {
    override fun compare(o1: Channel, o2: Channel): Int {
        // Only whether there is an archive counts, not how many days it keeps.
        return compareValues(o2.archiveDays > 0, o1.archiveDays > 0)
    }
}
