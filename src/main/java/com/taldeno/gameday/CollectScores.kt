package com.taldeno.gameday

/** Active-score stream → [onScores]. */
internal suspend fun AppViewModel.collectScores() {
    // Each emission is handled in order; a slow onScores holds back the next scores.
    feed.scores.collect { onScores(it) }
}
