package com.taldeno.gameday.match

/** Breaks ties of [thenBy] by ascending channel id. */
class MatcherRedZoneChannelComparator(val thenBy: Comparator<StreamOption>) : Comparator<StreamOption> {

    override fun compare(o1: StreamOption, o2: StreamOption): Int {
        // Ties break by channel id, so equal scores get a fixed order.
        return thenBy.compare(o1, o2).takeIf { it != 0 }
            ?: compareValues(o1.channel.id, o2.channel.id)
    }
}
