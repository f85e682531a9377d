package com.taldeno.gameday.remote

/** The VOD search's seam for the remote. */
interface SearchTarget {
    /** Put [query] in the search box. */
    fun fillQuery(query: String)

    /** Show the results for the current query. */
    fun showResults()
}
