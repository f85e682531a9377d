package com.taldeno.gameday

// Orders countries by channel count, most first.
internal class CountryChannelsDesc : Comparator<Country> {
    override fun compare(
        a: Country,
        b: Country,
    ): Int = compareValues(b.channels, a.channels)
}
