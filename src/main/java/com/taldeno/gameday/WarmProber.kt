/*
 * Warms the probes' prober; being suspend, callable only from coroutine code.
 */
package com.taldeno.gameday

import com.taldeno.gameday.vod.VersionProbes

internal suspend fun VersionProbes.warmProber() = prober.warm()
