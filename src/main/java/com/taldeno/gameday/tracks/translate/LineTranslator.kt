package com.taldeno.gameday.tracks.translate

// Returns one translation per input line, in the same order
interface LineTranslator {
    /**
     * Null, or a list of a different size, is treated by CueWindow as failure of every line.
     */
    suspend fun translate(lines: List<String>): List<String>?
    // Releases resources; no-op by default
    fun close() {}
}
