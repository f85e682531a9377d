package com.taldeno.gameday

/** Warms the caller's own saved subtitles in the background. */
internal class WarmOwnSubs(private val model: AppViewModel) {
    /**
     * Suspends until the warm-up finishes.
     */
    suspend operator fun invoke() { model.ownSubs.warm() }
}
