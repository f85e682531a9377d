package com.taldeno.gameday

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.sports.JustFinished
import java.time.Instant

/**
 * Wraps the clock so its endedAt can be passed as a plain function value.
 */
private class GameEndedAt(private val clock: JustFinished.Clock) : (Game) -> Instant? {
    override fun invoke(game: Game): Instant? = clock.endedAt(game)
}
