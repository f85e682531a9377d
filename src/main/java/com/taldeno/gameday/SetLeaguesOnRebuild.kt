package com.taldeno.gameday

/**
 * Rebuilds the model after the league selection changes.
 */
internal suspend fun setLeaguesOnRebuild(m: AppViewModel) {
    // Suspends until the rebuild finishes, so callers see the new leagues afterwards.
    m.rebuild()
}
