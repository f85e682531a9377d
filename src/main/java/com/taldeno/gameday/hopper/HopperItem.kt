package com.taldeno.gameday.hopper

import com.taldeno.gameday.GameView
import com.taldeno.gameday.data.LiveChannel

/**
 * An entry with its data: [entry] is the logical content of the cell, [game] or [channel] the
 * resolved data behind it.
 */
data class HopperItem(
    val entry: HopperEntry,
    /** Resolved game for a game slot; null for channels or when the game is not known. */
    val game: GameView? = null,
    /** Resolved channel for a channel slot; null for games or when the slot id is not a channel id. */
    val channel: com.taldeno.gameday.data.LiveChannel? = null,
) {
    /**
     * Key and slot come from the entry, so items keep the identity of their entry whatever data is
     * resolved.
     */
    val key: String get() = entry.key
    /**
     * The slot is the logical content; game and channel may be null while the slot is still shown.
     */
    val slot: Slot get() = entry.slot
}
