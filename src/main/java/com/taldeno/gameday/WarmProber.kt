package com.taldeno.gameday

import com.taldeno.gameday.vod.VersionProbes

/**
 * Must run in a coroutine because of suspend; returns whatever warm returns.
 */
private suspend fun VersionProbes.warmProber() = prober.warm()
