package com.taldeno.gameday

import com.taldeno.gameday.data.SportsChannels
import java.io.File

/**
 * The active profile's saved snapshot, or null if loading it fails.
 */
internal fun AppViewModel.loadSavedChannels(dir: File): SportsChannels.Saved? = try {
    // Any Throwable, including errors, yields null, which callers treat as no saved channels.
    SportsChannels.saved(cacheFile, dir, profiles.active)
} catch (_: Throwable) {
    null
}
