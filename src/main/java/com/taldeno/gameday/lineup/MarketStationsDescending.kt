/*
 * Orders markets by station count, most stations first; names are ignored.
 */
package com.taldeno.gameday.lineup

class MarketStationsDescending : Comparator<Market> {
    override fun compare(a: Market, b: Market): Int =
        compareValues(b.stations, a.stations)
}
