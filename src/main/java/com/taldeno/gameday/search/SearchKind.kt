package com.taldeno.gameday.search

/** A section of search results. */
enum class SearchKind(val label: String, val noun: String) {
    /**
     * The label is shown as the band title; the noun fills in counted text.
     */
    GAMES("Sports", "games"),

    CHANNELS("Live TV", "channels"),

    MOVIES("Movies", "movies"),

    SHOWS("Shows", "shows"),
    ;
}
