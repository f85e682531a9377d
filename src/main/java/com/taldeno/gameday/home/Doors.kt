package com.taldeno.gameday.home

object Doors {

    /**
     * The order of the four doors for this household.
     *
     * Sports sits last by default. For a household with sports it comes to the
     * front; the other three keep their relative order.
     */
    fun order(hasSports: Boolean): List<Door> = if (hasSports) {
        // Sports moves to the front; LIVE_TV, MOVIES, SHOWS keep their default relative order.
        listOf(Door.SPORTS, Door.LIVE_TV, Door.MOVIES, Door.SHOWS)
    } else {
        // Default order, with sports last.
        listOf(Door.LIVE_TV, Door.MOVIES, Door.SHOWS, Door.SPORTS)
    }
}
