package com.taldeno.gameday

import android.app.Application
import com.taldeno.gameday.data.Account

/** Wipes the cached provider data and the in-memory profiles. */
internal class ClearCaches(private val app: Application, private val model: AppViewModel) {
    suspend operator fun invoke() {
        Account.clearProviderCaches(app.filesDir, app.cacheDir)
        // Runs after the file caches are cleared, so profiles are emptied last.
        model.profiles.clear()
    }
}
