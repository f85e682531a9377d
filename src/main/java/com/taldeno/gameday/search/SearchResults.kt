package com.taldeno.gameday.search

import com.taldeno.gameday.GameView
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.lineup.ListRow

/** Everything a search is showing. */
data class SearchResults(
    val query: String = "",
    val games: Part<GameView> = Part.Off,
    val channels: Part<ListRow> = Part.Off,
    val movies: Part<VodItem> = Part.Off,
    val shows: Part<VodItem> = Part.Off,
) {
    /**
     * Maps each kind to its part, so callers can walk SearchKind.entries instead of naming every
     * field.
     */
    fun part(kind: SearchKind): Part<Any> = when (kind) {
        SearchKind.GAMES -> games
        SearchKind.CHANNELS -> channels
        SearchKind.MOVIES -> movies
        SearchKind.SHOWS -> shows
    }

    /**
     * Checked after keeping(), a Loading part that took an earlier Ready one no longer counts as
     * busy.
     */
    val busy: Boolean get() = SearchKind.entries.any { part(it) is Part.Loading }

    /**
     * Only a Ready part with at least one item counts. Off, Failed, NotSaved and Loading parts
     * never do.
     */
    val found: Boolean
        get() = SearchKind.entries.any { (part(it) as? Part.Ready<*>)?.items?.isNotEmpty() == true }

    /** Nothing is loading, and no part has any results. */
    val empty: Boolean get() = !busy && SearchKind.entries.none {
        (part(it) as? Part.Ready<*>)?.items?.isNotEmpty() == true
    }

    /**
     * When the query's words are unchanged, keep the results we already have
     * while the new ones load, instead of resetting every part to Loading.
     * Only a Loading part takes the previous Ready one; every other part
     * comes through as-is.
     */
    fun keeping(previous: SearchResults): SearchResults {
        // Different words mean the old results answer a different search, so every part stays as
        // it is, Loading included.
        if (GameSearch.words(query) != GameSearch.words(previous.query)) return this
        fun <T> keep(new: Part<T>, old: Part<T>): Part<T> =
            if (new is Part.Loading && old is Part.Ready) old else new
        return copy(
            games = keep(games, previous.games),
            channels = keep(channels, previous.channels),
            movies = keep(movies, previous.movies),
            shows = keep(shows, previous.shows),
        )
    }

    /**
     * Empty query with every part Off, so nothing is busy, found or shown.
     */
    companion object { val NONE = SearchResults() }
}
