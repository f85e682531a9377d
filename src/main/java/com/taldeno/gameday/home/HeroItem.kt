/*
 * Models the one item the hero shows as a sealed class; each subclass fixes its HeroRule and
 * builds a string key from a prefix and an id, so callers can branch over every variant.
 */
package com.taldeno.gameday.home

import com.taldeno.gameday.GameView
import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.walls.WallDate
import com.taldeno.gameday.walls.WallKind

/** The one thing the hero is showing. Each variant knows which [HeroRule] produced it. */
sealed class HeroItem(val key: String, val rule: HeroRule) {

    /**
     * The key uses only the game id, so the same game gets the same key whichever wall is passed.
     */
    class Game(val view: GameView, val wall: WallKind?) : HeroItem("game:" + view.game.id, HeroRule.TEAM_LIVE)

    class Wall(val kind: WallKind, val date: WallDate?, val view: GameView)
        : HeroItem("wall:" + kind.name, HeroRule.WALL_LIVE)

    class Reminder(val date: WallDate, val view: GameView?)
        : HeroItem("rem:" + date.id, HeroRule.REMINDER)

    class Resume(val entry: WatchEntry) : HeroItem("vod:" + entry.key, HeroRule.PART_WATCHED)

    class Channel(val channel: LiveChannel)
        : HeroItem(WatchLog.channelKey(channel.id), HeroRule.USUAL_CHANNEL)

    /**
     * The key includes the kind, so a film and an episode that share an id still get different
     * keys.
     */
    class New(val item: VodItem, val entry: WatchEntry?)
        : HeroItem("new:" + item.kind.name + ":" + item.id, HeroRule.SOMETHING_NEW)
}
