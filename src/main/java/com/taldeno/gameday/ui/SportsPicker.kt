package com.taldeno.gameday.ui

import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.SportGroup

/**
 * The guide's sports picker, as a pure function of the leagues handed in.
 *
 * No Android, so the tile logic is a plain row model.
 */
object SportsPicker {
    /**
     * One chip in a row. "All <sport>" goes first, then the lists. A group with
     * ONE league gets no "All" tile at all - a lone chip would be a click that
     * does nothing.
     */
    sealed class Tile {
        abstract val key: String
        abstract val title: String

        /** Shortcode, unless it would only repeat the title. */
        abstract val subtitle: String?
        abstract val leagues: List<League>
    }

    /** The "All <sport>" tile, carrying the group's whole slice. */
    class All(val group: SportGroup, override val leagues: List<League>) : Tile() {
        /**
         * The key is prefixed so an "All" tile never collides with a league tile's key, which is
         * the bare league name.
         */
        override val key: String get() = "all:" + group.name
        override val title: String get() = "All " + group.title
        /**
         * A group with fewer than two leagues never gets this tile, so the count reads at least "2
         * leagues".
         */
        override val subtitle: String get() = leagues.size.toString() + " leagues"
    }

    /** A single league's tile. */
    class One(val league: League) : Tile() {
        override val key: String get() = league.name
        override val title: String get() = league.title
        /**
         * Null when the shortcode equals the title, so a tile never shows the same text twice.
         */
        override val subtitle: String? get() = league.short.takeIf { it != league.title }
        override val leagues: List<League> get() = listOf(league)
    }

    class Row(val group: SportGroup, val tiles: List<Tile>, val toBar: Boolean)

    /**
     * One row per group that has leagues, in [SportGroup.entries] order.
     * Only the last row has [Row.toBar] set.
     */
    fun rows(leagues: List<League> = League.DEFAULT_ORDER): List<Row> {
        /**
         * Groups with no leagues are dropped here, so a row always has at least one tile.
         */
        val grouped = SportGroup.entries.mapNotNull { group ->
            val slice = leagues.filter { it.group == group }
            if (slice.isEmpty()) null else group to slice
        }
        return grouped.mapIndexed { index, (group, slice) ->
            val tiles = buildList {
                // A lone league gets no "All" tile; with two leagues the row is All, A, B.
                if (slice.size > 1) add(All(group, slice))
                slice.forEach { league ->
                    add(One(league))
                }
            }
            // Only the last surviving row gets toBar, even when later groups in entries order were
            // empty.
            Row(group, tiles, toBar = index == grouped.lastIndex)
        }
    }

    /** "All <sport>" counts lit only when its whole slice is on - anything less reads half-on. */
    fun selected(picked: Set<League>, tile: Tile): Boolean = picked.containsAll(tile.leagues)

    /** Adds a tile's slice, or - re-picked - takes exactly that slice back out. */
    fun toggle(picked: Set<League>, tile: Tile): Set<League> =
        if (selected(picked, tile)) picked - tile.leagues.toSet() else picked + tile.leagues
}
