package com.taldeno.gameday

import com.taldeno.gameday.data.AllChannelsCache
import com.taldeno.gameday.data.LiveChannel

// Reads the saved channel list and its categories from disk; a failed read gives null.
internal class SavedChannelsLoader(private val model: LiveTvModel) {
    /**
     * Any exception from the load, such as a missing or corrupt file, becomes null rather than
     * propagating.
     */
    fun execute(): Pair<List<LiveChannel>, Map<String, String>>? = runCatching { AllChannelsCache.load(model.dir) }.getOrNull()
}
