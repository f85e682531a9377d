package com.taldeno.gameday.home

import com.taldeno.gameday.GameView
import com.taldeno.gameday.walls.WallDate
import java.time.Instant

/**
 * One thing on the rail — a followed game, or a followed date reminder. Both kinds
 * share a [key] and an [at].
 */
sealed class ComingItem(val key: String, val at: Instant) {
    /**
     * The "team:" prefix keeps game keys apart from date keys, so equal ids never collide.
     */
    class TeamGame(val view: GameView) : ComingItem("team:${view.game.id}", view.game.start)

    /**
     * Uses the "date:" prefix, distinct from games.
     */
    class WallDay(val date: WallDate, val reminded: Boolean) : ComingItem("date:${date.id}", date.at)
}
