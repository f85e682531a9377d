package com.taldeno.gameday

import com.taldeno.gameday.data.AppForeground

/**
 * Runs the sports feed, gated by the app's foreground loop state.
 */
internal suspend fun AppViewModel.runFeedLoop() = feed.run(AppForeground.loops)
