/*
 * Calls rederiveSaved and drops the Result, so failures never reach callers.
 */
package com.taldeno.gameday

/** [AppViewModel.rederiveSaved] under runCatching. */
internal suspend fun AppViewModel.rederiveSavedSafely() {
    runCatching { rederiveSaved() }
}
