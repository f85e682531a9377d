package com.taldeno.gameday.search

/** The state of one section of results. */
sealed interface Part<out T> {
    /** Nothing loaded here, and none wanted. */
    data object Off : Part<Nothing>

    /**
     * Nothing saved here, so no section state to show.
     */
    data object NotSaved : Part<Nothing>

    /** Still loading: [done] of [total] so far. */
    data class Loading(val done: Int = 0, val total: Int = 0) : Part<Nothing>

    /** Content loaded. An empty list is still a result. */
    data class Ready<out T>(val items: List<T>) : Part<T>

    /**
     * Loading did not finish; kept apart from an empty Ready, which is a real result.
     */
    data object Failed : Part<Nothing>
}
