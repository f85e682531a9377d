package com.taldeno.gameday.data

/** How a list is reached. Stored by [key]. */
enum class SourceKind(val key: String) {
    /**
     * These keys are stored, so renaming one makes saved lists read back as XTREAM.
     */
    XTREAM("xtream"),
    PLAYLIST("playlist"),
    ;

    companion object {
        // Unknown or missing keys fall back to XTREAM.
        fun of(key: String?): SourceKind = entries.firstOrNull { it.key == key } ?: XTREAM
    }
}
