/*
 * Suspending callable that simply delegates to the model's rebuild.
 */
package com.taldeno.gameday

internal class ToggleLeagueRebuild(private val model: AppViewModel) {
    suspend operator fun invoke() {
        model.rebuild()
    }
}
