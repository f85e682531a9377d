package com.taldeno.gameday.tracks.translate

/** Which installed language the viewer translates into. */
object ViewerLanguage {

    /**
     * The chosen language while its model is installed; otherwise the most recently installed
     * one, or null when none is.
     */
    fun pick(selected: String?, installed: List<Pair<String, Long>>): String? =
        selected?.takeIf { s -> installed.any { it.first == s } }
            ?: installed.maxByOrNull { it.second }?.first
}
