package com.taldeno.gameday.sports.f1

import com.taldeno.gameday.match.StreamOption
import com.taldeno.gameday.walls.Wall
import com.taldeno.gameday.walls.WallKind
import com.taldeno.gameday.walls.WallRow
import com.taldeno.gameday.walls.WallSection
import com.taldeno.gameday.walls.WallTile

/** All the feeds of one session, laid out as a wall. */
class PitWall(
    val gameId: String,
    /** The broadcast feeds. */
    val broadcast: List<Feed>,
    /** Feeds beside the broadcast: timing, trackers and the like. */
    val data: List<Feed>,
    /** Onboard feeds, one row per team. */
    val onboards: List<TeamRow>,
) {
    /** Broadcast first, then data, then the onboards. */
    val all: List<Feed> = broadcast + data + onboards.flatMap { it.feeds }

    /**
     * Broadcast feeds alone don't count, so a session with only a programme has no feeds to show.
     */
    val hasFeeds: Boolean get() = data.isNotEmpty() || onboards.isNotEmpty()

    /**
     * Every option gets the same zero, and the order follows all: broadcast, data, then onboards.
     */
    fun streams(): List<StreamOption> = all.map { StreamOption(it.channel, it.label, 0) }

    /** Whether the channel is one of the broadcast feeds. Generic feeds are not. */
    fun isBroadcast(channelId: Long): Boolean = broadcast.any { it.channel.id == channelId && !it.generic }

    /** The feed behind a channel, whichever bucket it sits in. */
    fun feedOf(channelId: Long): Feed? = all.firstOrNull { it.channel.id == channelId }

    /**
     * A tile counts as a broadcast only for a BROADCAST feed that isn't generic, matching
     * isBroadcast.
     */
    private fun wallTile(f: Feed, tier: String): WallTile = WallTile(
        channel = f.channel,
        title = f.title,
        detail = f.detail,
        label = f.label,
        section = tier,
        broadcast = f.kind == FeedKind.BROADCAST && !f.generic,
        accent = f.driver?.let { d -> d.team?.let { teamArgb(it) } ?: MIST },
        code = f.driver != null,
        favourite = f.favourite,
        connecting = f.driver?.let { "${it.code} onboard" } ?: f.title,
    )

    /**
     * The Broadcast section is always present, even empty; Data and Onboards are dropped when they
     * have nothing.
     */
    fun wall(title: String, subtitle: String): Wall = Wall(
        kind = WallKind.PIT,
        gameId = gameId,
        title = title,
        subtitle = subtitle,
        sections = listOfNotNull(
            WallSection("Broadcast", listOf(WallRow(broadcast.map { wallTile(it, "BROADCAST") }))),
            data.takeIf { it.isNotEmpty() }?.let { WallSection("Data", listOf(WallRow(it.map { f -> wallTile(f, "DATA") }))) },
            onboards.takeIf { it.isNotEmpty() }?.let { teams ->
                WallSection(
                    title = "Onboards",
                    rows = teams.map { t ->
                        WallRow(
                            tiles = t.feeds.map { f -> wallTile(f, "ONBOARDS") },
                            title = t.title,
                            accent = t.team?.let { teamArgb(it) } ?: MIST,
                        )
                    },
                )
            },
        ),
        hint = "OK plays a feed  \u00b7  in the player, \u2193 shows the feeds again and holding Play/Pause flips to the last one",
    )

    /**
     * The hex is read base 16 and forced fully opaque, so "FF8000" becomes 0xFFFF8000; an
     * unreadable hex string throws.
     */
    private companion object {
        /** Colour for a driver or row whose team is unknown. */
        @Suppress("MemberVisibilityCanBePrivate")
        const val MIST = 4287271065L

        /** A team's hex colour as an opaque ARGB value. */
        fun teamArgb(t: F1Team): Long = t.colour.toLong(16) or 0xFF000000L
    }
}
