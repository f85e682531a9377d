package com.taldeno.gameday.walls

/**
 * One titled section of the wall: its rows, whether they lay out as a grid, and its notes.
 */
data class WallSection(
    val title: String,
    val rows: List<WallRow>,
    val grid: Boolean = false,
    val notes: List<String> = emptyList(),
) {
    /** Every tile across the rows, in order. */
    val tiles: List<WallTile> get() = rows.flatMap { it.tiles }
}
