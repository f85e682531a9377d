package com.taldeno.gameday.walls

import com.taldeno.gameday.GameView
import com.taldeno.gameday.hopper.Slot
import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.sports.tennis.CourtMatch

/**
 * One card on the wall: the channel to play, how to label it, and the match behind it, if any.
 */
data class WallTile(
    /** The channel this card plays. */
    val channel: Channel,
    /** The card's headline. */
    val title: String,
    /** The line under the title. */
    val detail: String,
    /** The card's short label. */
    val label: String,
    /** The section the card files under. */
    val section: String,
    /** Whether the card is marked as a broadcast. */
    val broadcast: Boolean,
    /** Which visual treatment the artwork uses. */
    val face: TileFace = TileFace.FEED,
    /** Accent colour as ARGB, or null for none. */
    val accent: Long? = null,
    /** Whether the label is drawn as a code. */
    val code: Boolean = false,
    /** Marks the card as one of the viewer's favourites. */
    val favourite: Boolean = false,
    /** The phrase used while connecting to this card; defaults to [title]. */
    val connecting: String = title,
    /** Further channels carrying the same feed; [channel] is always the primary. */
    val backups: List<Channel> = emptyList(),
    /** The match behind the card, or null for channel-only cards. */
    val match: CourtMatch? = null,
    /** Status text, or null when there is none. */
    val status: String? = null,
    /** Title the card is pinned to the hopper under by channel, or null when it can't be. */
    val hopperTitle: String? = null,
    /** The game view behind the card, or null. */
    val view: GameView? = null,
    /** The latest change on this card, or null when there is none. */
    val pulse: Pulse? = null,
) {
    /** Every station carrying this feed: the primary first, then the backups. */
    val channels: List<Channel> get() = listOf(channel) + backups

    /** Identity of the card: its game when it has one, otherwise its channel. */
    val key: String get() = view?.game?.let { g -> g.id?.let { "g:$it" } } ?: "c:${channel.id}"

    /**
     * The hopper slot for this card: its game when it has one, otherwise its channel under
     * [hopperTitle], or null when neither is available.
     */
    val pin: Slot? get() =
        view?.game?.let { Slot.game(it.id, it.headline(), it.league.short) }
            ?: hopperTitle?.let { Slot.channel(channel.id, it, named = true) }
}
