package com.taldeno.gameday.walls

import com.taldeno.gameday.match.StreamOption

/**
 * A wall of tiles grouped into sections.
 */
class Wall(
    val kind: WallKind,
    val gameId: String,
    val title: String,
    val subtitle: String,
    val sections: List<WallSection>,
    val hint: String,
    val nudge: String? = null,
    /** Channel the wall opens on, if a tile carries it. */
    val nudgeOn: Long? = null,
) {
    /**
     * Flattened once at construction, so sections are read in order and later tiles follow earlier
     * ones.
     */
    val all: List<WallTile> = sections.flatMap { it.tiles }

    /** True when any section after the first has tiles. */
    val hasFeeds: Boolean get() = sections.drop(1).any { it.tiles.isNotEmpty() }

    /** The tile carrying [nudgeOn], failing which the first tile. */
    val startTile: WallTile?
        get() = nudgeOn?.let(::tileOf) ?: all.firstOrNull()

    /**
     * Each tile's primary stream followed by its backups, for every tile on the wall.
     */
    fun streams(): List<StreamOption> = all.flatMap { tile ->
        listOf(StreamOption(tile.channel, tile.label, 0)) +
            tile.backups.mapIndexed { i, ch -> StreamOption(ch, "${tile.label} · copy ${i + 2}", 0) }
    }

    /**
     * Matches a primary or any backup id; the first tile in section order wins on duplicates.
     */
    fun tileOf(channelId: Long): WallTile? =
        all.firstOrNull { it.channel.id == channelId || channelId in it.backups.map { b -> b.id } }

    /**
     * Only the primary channel counts; a backup id on a broadcast tile gives false.
     */
    fun isBroadcast(channelId: Long): Boolean =
        all.any { it.channel.id == channelId && it.broadcast }

    /**
     * True when both channels are broadcasts, or when [to] is a different channel of the tile
     * that carries [from].
     */
    fun canHandOver(from: Long, to: Long): Boolean {
        // Two broadcasts hand over even across tiles.
        if (isBroadcast(from) && isBroadcast(to)) return true
        val tile = tileOf(from) ?: return false
        // Handing a channel over to itself is refused.
        return tile.channels.any { it.id == to } && from != to
    }
}
