package com.taldeno.gameday.walls

/** A rail of tiles on the panel, with an optional title and accent. */
data class WallRow(val tiles: List<WallTile>, val title: String? = null, val accent: Long? = null)
