package com.taldeno.gameday

import com.taldeno.gameday.walls.Wall

/** The game's wall, or null when it has none. */
class WallForGameView internal constructor(private val model: AppViewModel) : (GameView) -> Wall? {
    /**
     * Looks up the wall on each call, with nothing cached here.
     */
    override operator fun invoke(v: GameView) = model.wall(v)
}
