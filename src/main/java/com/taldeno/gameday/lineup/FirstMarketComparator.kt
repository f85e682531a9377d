/*
 * Compares first markets; an empty market list uses "~", which sorts after ASCII letters and
 * digits.
 */
package com.taldeno.gameday.lineup

import kotlin.collections.firstOrNull

class FirstMarketComparator : Comparator<TvChannel> {
    override fun compare(a: TvChannel, b: TvChannel): Int =
        compareValues(a.markets.firstOrNull() ?: "~", b.markets.firstOrNull() ?: "~")
}
