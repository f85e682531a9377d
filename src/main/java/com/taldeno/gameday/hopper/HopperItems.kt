package com.taldeno.gameday.hopper

import com.taldeno.gameday.GameView
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.match.GameState

/**
 * GUI-free resolution from the hopper's lineup to displayable items: slots against live games
 * and channels, endedness and the followed set.
 */
object HopperItems {

    /** How a game occupies a cell. */
    fun slotOf(gv: GameView): Slot =
        Slot.game(gv.game.id, gv.game.headline(), gv.game.league.short)

    /** How a channel occupies a cell. */
    fun slotOf(c: LiveChannel): Slot =
        Slot.channel(c.id, c.title, c.icon)

    /** Followed live games with streams = the auto candidate set, earliest start first. */
    fun followed(games: Collection<GameView>): List<Slot> =
        games.filter { it.favorite && it.game.state == GameState.LIVE && it.streams.isNotEmpty() }
            .sortedBy { it.game.start }
            .map { slotOf(it) }

    /** Slot endedness: a game slot has ended once its game is over or, when the games list has
     *  loaded, when the game is missing from it. */
    fun ended(slot: Slot, games: Map<String, GameView>, gamesLoaded: Boolean): Boolean =
        when (slot.kind) {
            // An unknown game counts as ended only once the games list has loaded, so slots
            // survive a list that is still loading.
            SlotKind.GAME -> games[slot.id]?.let { it.game.state == GameState.POST } ?: gamesLoaded
            // Channels carry no schedule.
            SlotKind.CHANNEL -> false
        }

    /**
     * Lineup order comes from the hopper; this only resolves each entry, one item per entry.
     */
    fun build(
        h: ChannelHopper,
        now: Long,
        games: Map<String, GameView>,
        gamesLoaded: Boolean,
        channel: (Long) -> LiveChannel?,
    ): List<HopperItem> = h.lineup(now, { ended(it, games, gamesLoaded) }, followed(games.values))
        .map { e ->
            when (e.slot.kind) {
                // Game may be null here when the id is absent from the map.
                SlotKind.GAME -> HopperItem(e, games[e.slot.id])
                // A slot id that is not a number gives an item with no channel at all.
                SlotKind.CHANNEL -> {
                    // Prefer the known channel (titled after the slot when it was named);
                    // otherwise build a stand-in from the slot itself.
                    val ch = e.slot.id.toLongOrNull()?.let { id ->
                        channel(id)?.let { if (e.slot.named) it.copy(name = e.slot.title) else it }
                            ?: LiveChannel(id, e.slot.title, "", e.slot.icon)
                    }
                    // A found channel keeps its own icon; only its title follows a named slot.
                    HopperItem(e, channel = ch)
                }
            }
        }
}
