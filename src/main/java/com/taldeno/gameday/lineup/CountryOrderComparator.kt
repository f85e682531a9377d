/*
 * Orders groups by their country's list position; unlisted countries get index -1 and sort first.
 */
package com.taldeno.gameday.lineup

class CountryOrderComparator(private val countries: List<String>) : Comparator<MoreGroup> {
    override fun compare(a: MoreGroup, b: MoreGroup): Int =
        compareValues(countries.indexOf(a.country), countries.indexOf(b.country))
}
