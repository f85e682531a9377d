package com.taldeno.gameday

import com.taldeno.gameday.data.AppForeground

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive

import kotlin.time.Duration.Companion.seconds

/**
 * Coverage check loop: every 20 seconds, once the app is in the foreground, runs
 * [AppViewModel.checkUkCoverage], ignoring failures.
 */
internal suspend fun AppViewModel.pollUkCoverage(scope: CoroutineScope) {
    // A cancelled scope ends the loop before any wait starts.
    if (!scope.isActive) return
    delay(20.seconds)
    while (true) {
        // Suspends until the foreground flag is true, so no check runs in the background.
        AppForeground.loops.first { it }
        // A failed check is dropped so the loop keeps polling.
        runCatching { checkUkCoverage() }
        if (!scope.isActive) return
        delay(20.seconds)
    }
}
