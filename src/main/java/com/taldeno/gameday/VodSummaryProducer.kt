/*
 * Builds the Home VodSummary on Dispatchers.Default, then stores it in the scope back in the
 * caller's context.
 */
package com.taldeno.gameday

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import com.taldeno.gameday.home.VodSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun produceVodSummary(scope: ProduceStateScope<VodSummary>, shows: List<WatchEntry>, vodState: State<VodState>) {
    val summary = withContext(Dispatchers.Default) {
        computeVodSummary(scope, shows, vodState)
    }
    // A failed build returns the old scope.value, so the state keeps its current value.
    scope.value = summary
}
