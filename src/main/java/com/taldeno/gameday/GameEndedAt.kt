package com.taldeno.gameday

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.sports.JustFinished
import java.time.Instant

/** When a game ended, per the just-finished clock. */
class GameEndedAt internal constructor(private val clock: JustFinished.Clock) : (Game) -> Instant? {
    /**
     * Null when the clock has no end time for this game.
     */
    override operator fun invoke(game: Game): Instant? = clock.endedAt(game)
}
