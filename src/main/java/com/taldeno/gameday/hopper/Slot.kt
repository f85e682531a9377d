package com.taldeno.gameday.hopper

import kotlinx.serialization.Serializable

/** One game tile or channel tile in the hopper. */
@Serializable
data class Slot(
    val kind: SlotKind,
    val id: String,
    val title: String,
    val pinned: Boolean = false,
    val league: String? = null, // game tiles only
    val icon: String? = null, // channel tiles only
    val addedAt: Long = 0L, // epoch ms; 0 = unset
    val watchedAt: Long = 0L, // epoch ms last watched; 0 = never
    /** User renamed this tile by hand; keptTitle never replaces its title. */
    val named: Boolean = false,
) {
    /**
     * Game and channel ids share one namespace, so the kind prefix keeps "game:7" and "channel:7"
     * distinct.
     */
    val key: String get() = keyOf(kind, id)

    /** When the tile was last touched: the later of added and watched time. */
    val lastSeen: Long get() = maxOf(addedAt, watchedAt)

    companion object {
        // Any kind other than GAME gets the channel prefix.
        fun keyOf(kind: SlotKind, id: String) =
            if (kind == SlotKind.GAME) "game:$id" else "channel:$id"

        fun game(id: String, title: String, league: String? = null) =
            Slot(SlotKind.GAME, id, title, league = league)

        // A blank icon is stored as null, so only a non-blank icon is ever kept.
        fun channel(
            id: Long,
            title: String,
            icon: String? = null,
            named: Boolean = false,
        ) =
            Slot(SlotKind.CHANNEL, id.toString(), title, icon = icon?.takeIf { it.isNotBlank() }, named = named)

        // Resolve refreshed metadata into a merge candidate. A user-typed name
        // outranks every refresh: a hand-set `named` slot keeps its title no
        // matter what the refresh returned; a fresh auto-title may replace an
        // auto-owned tile's title, but never a `named` one. With no usable
        // fresh title, keep whatever is already shown.
        internal fun keptTitle(old: Slot?, slot: Slot): String = when {
            // Order matters: a fresh hand-set name wins first, then an old hand-set name, before
            // any refreshed auto-title.
            slot.named -> slot.title
            old?.named == true -> old.title
            // With no old slot and a blank title the result is the empty string.
            slot.title.isNotBlank() -> slot.title
            else -> old?.title.orEmpty()
        }
    }
}
