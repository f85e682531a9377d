package com.taldeno.gameday

import android.app.Application

import com.taldeno.gameday.data.Account

/**
 * Clears the stored provider caches in the app's files and cache
 * directories.
 */
fun clearAccountCaches(app: Application) {
    // Both directories are passed because provider caches may live in either.
    Account.clearProviderCaches(app.filesDir, app.cacheDir)
}
