package com.taldeno.gameday

/** Rebuilds after a stream was marked bad. */
class BadStreamRebuild(private val model: AppViewModel) {
    suspend operator fun invoke() {
        // Suspends until the whole model rebuild finishes.
        model.rebuild()
    }
}
