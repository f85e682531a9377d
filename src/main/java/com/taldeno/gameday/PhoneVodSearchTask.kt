package com.taldeno.gameday

import com.taldeno.gameday.data.VodItem
import kotlinx.coroutines.withTimeoutOrNull

/** Runs the saved VOD search; null when it takes over 8 s or nothing is ready. */
class PhoneVodSearchTask internal constructor(private val model: AppViewModel, private val q: String) {
    /**
     * Timeout and no ready kind both give null, so callers can't tell them apart.
     */
    suspend operator fun invoke(): List<VodItem>? = withTimeoutOrNull(8_000) {
        SavedSearchResults(model, q).invoke()
    }
}
