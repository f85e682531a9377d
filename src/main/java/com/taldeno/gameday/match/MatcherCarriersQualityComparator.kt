package com.taldeno.gameday.match

/** Breaks ties of [thenByDescending] by higher channel quality first. */
class MatcherCarriersQualityComparator(
    val thenByDescending: Comparator<Channel>,
    val matcher: Matcher
) : Comparator<Channel> {

    override fun compare(o1: Channel, o2: Channel): Int {
        // Orders by the wrapped comparator first, then higher quality first on ties.
        return thenByDescending
            .thenByDescending { channel -> matcher.quality(channel) }
            .compare(o1, o2)
    }
}
