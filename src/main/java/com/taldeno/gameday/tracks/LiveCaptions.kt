package com.taldeno.gameday.tracks

/**
 * Decides whether captions are available for the current session from the text
 * tracks and whether caption cues have been seen.
 */
object LiveCaptions {

    /**
     * True if any supported text track is not a closed-caption track, or if caption
     * cues have been seen and a supported closed-caption track exists.
     */
    fun available(text: List<TrackInfo>, cuesSeen: Boolean): Boolean {
        // Unsupported tracks never count, even when cues have been seen.
        val supported = text.filter { it.supported }
        // Any supported track other than closed captions counts right away.
        if (supported.any { !it.closedCaptions }) return true
        // Closed-caption tracks only count once caption cues have actually been seen.
        if (cuesSeen && supported.any { it.closedCaptions }) return true
        // An empty list, or closed-caption tracks with no cues yet, is unavailable.
        return false
    }
}
