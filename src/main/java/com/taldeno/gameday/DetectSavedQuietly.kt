package com.taldeno.gameday

/** Runs [detectSaved], ignoring failure. */
internal suspend fun AppViewModel.detectSavedQuietly() {
    // runCatching also swallows cancellation here, so a cancelled detection returns normally.
    runCatching { detectSaved() }
}
