package com.taldeno.gameday

/** Logs the foreground marker once. */
internal suspend fun AppViewModel.logForegroundOnce() = logForeground()
