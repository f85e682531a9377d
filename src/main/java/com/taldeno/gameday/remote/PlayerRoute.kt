package com.taldeno.gameday.remote

import com.taldeno.gameday.hopper.HopperItem

/**
 * Routes remote player controls to whichever player screen has [attach]ed.
 * Only the current owner can change or clear the route.
 */
class PlayerRoute {
    /**
     * Compared by identity in [detach] and [playing] to reject calls from a player that has been
     * replaced.
     */
    private var owner: Any? = null
    private var hop: ((String) -> HopAnswer?)? = null
    private var item: ((HopperItem) -> HopAnswer)? = null
    private var feed: ((String, Long) -> HopAnswer)? = null

    /** The player's last-pushed feed — null until one arrives. */
    @Volatile var playing: NowPlaying? = null
        /**
         * Written only through [playing] with the owner, or cleared by [detach].
         */
        private set

    /** The live-wall surface's last-pushed top-bar selection — a wall name or null. Not cleared by [detach]. */
    @Volatile var wallShown: String? = null

    /** The player screen claims the route. */
    fun attach(owner: Any, hop: (String) -> HopAnswer?,
               item: ((HopperItem) -> HopAnswer)?,
               feed: ((String, Long) -> HopAnswer)?) {
        // A second attach replaces the previous owner and all its handlers without a detach, so
        // the earlier owner's later detach and playing calls are ignored.
        this.owner = owner; this.hop = hop; this.item = item; this.feed = feed
    }

    /** Attach without item or feed handlers. */
    fun attach(owner: Any, hop: (String) -> HopAnswer?) = attach(owner, hop, null, null)

    /** Clears ONLY if [owner] is still the holder — an old player's late teardown never drops a new one. */
    fun detach(owner: Any) {
        // Identity check, not equality: only the exact object that attached may clear the route.
        if (this.owner !== owner) return
        // Clears the last-pushed feed with the owner; [wallShown] is left as it was.
        this.owner = null; this.hop = null; this.item = null; this.feed = null; playing = null
    }

    /** Run one [HopperItem] on the attached player. Null when nobody is attached or it has no item handler. */
    fun play(target: HopperItem): HopAnswer? = item?.invoke(target)

    /** Push one wall feed into the attached player. Null when there is no feed handler. */
    fun feed(wallId: String, channelId: Long): HopAnswer? = feed?.invoke(wallId, channelId)

    /** Stores the pushed feed; only the CURRENT owner may write it. */
    fun playing(owner: Any, now: NowPlaying?) { if (this.owner === owner) playing = now }

    /**
     * One key: handled by the attached player, or by [noPlayer] when no player
     * is attached or the player gives no answer.
     */
    fun hop(key: String, noPlayer: (String) -> HopAnswer): HopAnswer =
        hop?.invoke(key) ?: noPlayer(key)
}
