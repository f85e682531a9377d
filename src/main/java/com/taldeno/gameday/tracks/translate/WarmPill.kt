package com.taldeno.gameday.tracks.translate

/**
 * The warm-up pill over translated subtitles ("English until it's ready") and the dimmed English
 * stand-ins beneath it.
 */
object WarmPill {
    /** Set once a pill has shown; later translators this session start without one. */
    @Volatile var shownThisSession = false

    /** English lines stand in, dimmed, while translation runs but has no line for them yet. */
    fun dimStandIns(state: TranslateState): Boolean =
        state is TranslateState.Warming || state is TranslateState.Ready

    /** While the engine warms, and once ready until a translated line is on screen. */
    fun show(state: TranslateState, anyTranslated: Boolean, shownThisSession: Boolean): Boolean = when {
        // This reads the parameter, which shadows the field of the same name, so the caller
        // decides which flag value counts.
        shownThisSession -> false
        state is TranslateState.Warming -> true
        else -> state is TranslateState.Ready && !anyTranslated
    }
}
