package com.taldeno.gameday.onnow

/** A game: its matchup and score. */
class OnNowGame(
    /** The matchup, e.g. "Cowboys vs Eagles". */
    val matchup: String,
    /** Current score line, if any. */
    val score: String?,
)
