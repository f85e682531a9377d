/*
 * Orders channels by lowercased name, so "abc" and "ABC" tie.
 */
package com.taldeno.gameday.lineup

class NameKeyComparator : Comparator<TvChannel> {
    override fun compare(a: TvChannel, b: TvChannel): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
