package com.taldeno.gameday

import android.app.Application
import android.os.SystemClock
import com.taldeno.gameday.data.AppForeground
import com.taldeno.gameday.data.DueLoop
import com.taldeno.gameday.diag.YagiLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

/**
 * Suspends until the channels loop returns, so callers should launch this rather than await it.
 */
suspend fun AppViewModel.startLoadingJob(scope: CoroutineScope) {
    val dir = getApplication<Application>().filesDir
    val t0 = SystemClock.uptimeMillis()
    // File read stays on IO; the timing below covers only this load.
    val saved = withContext(Dispatchers.IO) { loadSavedChannels(dir) }
    YagiLog.i("YagiPerf", "cache load: ${SystemClock.uptimeMillis() - t0} ms")
    // Publish the cached list before anything else starts.
    val cached = saved?.channels.orEmpty()
    // An empty or missing snapshot publishes nothing, leaving the previous state untouched.
    if (cached.isNotEmpty()) {
        _state.update { it.copy(channelsUpdatedAt = cacheFile.lastModified()) }
        setChannels(cached)
    }
    if (saved?.oldRules == true) {
        // The saved snapshot was written under old rules, so migrate it.
        scope.launch(Dispatchers.Default) { startLoadingOldRules(this@startLoadingJob) }
    }
    // Awaited before detection and the refresh loop, so both see live TV loaded.
    liveTv.ensureLoaded()
    // Detect from the cached data while the profile is not yet known.
    if (!profiles.known) scope.launch(Dispatchers.Default) { detectSavedQuietly() }
    // With a playlist source, an existing cache file counts as saved even if it parsed empty.
    hasSavedChannels = if (playlistSource != null) {
        cacheFile.exists()
    } else {
        cached.isNotEmpty()
    }
    val channelsLoop = DueLoop(
        awake = AppForeground.loops,
        nextAt = ::channelsDueAt,
        job = ::refreshChannels
    )
    channelsLoop.run()
}
