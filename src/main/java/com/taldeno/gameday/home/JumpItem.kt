package com.taldeno.gameday.home

import com.taldeno.gameday.GameView
import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.LiveChannel

/**
 * One entry in the "Jump to…" list. Channels, games and titles share a single list keyed by a
 * stable string (see [WatchLog.channelKey] / `"game:<id>"` / `"vod:<entry key>"`).
 */
sealed class JumpItem(val key: String) {
    /**
     * Channel keys come from WatchLog.channelKey, so a channel shares its key with the watch log's
     * own entries.
     */
    class Channel(val channel: LiveChannel) : JumpItem(WatchLog.channelKey(channel.id))
    /**
     * The "game:" and "vod:" prefixes keep game and title keys from colliding with each other in
     * the shared list.
     */
    class Game(val view: GameView) : JumpItem("game:" + view.game.id)
    class Title(val entry: WatchEntry) : JumpItem("vod:" + entry.key)
}
