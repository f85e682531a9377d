package com.taldeno.gameday

import com.taldeno.gameday.data.AppForeground
import com.taldeno.gameday.diag.YagiLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive

import kotlin.time.Duration.Companion.seconds

/**
 * Periodic wall refresh: after an initial 60-second delay, runs a refresh pass every
 * 30 minutes while the app is in the foreground, logging any failure.
 */
internal suspend fun AppViewModel.refreshWalls(scope: CoroutineScope) {
    delay(60.seconds)
    while (scope.isActive) {
        // Wait until the app is in the foreground before each pass.
        AppForeground.loops.first { it }
        // A failed pass is logged and the loop carries on with the next cycle.
        runCatching { wallRefresh.pass() }.onFailure { YagiLog.i("YagiPerf", "walls: pass stopped: $it") }
        // 1,800,000 ms is 30 minutes between the end of one pass and the next foreground wait.
        delay(1_800_000L)
    }
}
