package com.taldeno.gameday.sports.tennis

import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.InstantSerializer
import java.time.Instant
import kotlinx.serialization.Serializable

/** One tennis match on a court; [timed] is false when the start is only an order of play. */
@Serializable
data class CourtMatch(
    val court: String,
    val state: GameState,
    @Serializable(with = InstantSerializer::class) val start: Instant,
    val timed: Boolean,
    val round: String,
    val doubles: Boolean,
    val sides: List<CourtSide>,
) {
    /** The set in play, counted from 1; 0 before the first game. */
    val set: Int get() = sides.maxOfOrNull { it.sets.size } ?: 0

    /** Live with the current set's games level at 6–6. */
    val tiebreak: Boolean get() = state == GameState.LIVE && sides.size == 2 && sides.all { it.sets.lastOrNull() == 6 }
}
