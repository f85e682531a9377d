package com.taldeno.gameday

/** Rebuilds after a stream failure. */
internal suspend fun AppViewModel.streamFailedRebuild() {
    // Suspends until the rebuild finishes; failures propagate to the caller.
    rebuild()
}
