/*
 * Maps whether translation is active, its language and the translator's state onto one indicator
 * state, carrying the warm-up start time or failure reason.
 */
package com.taldeno.gameday.tracks.translate

/**
 * The state of the translate indicator.
 */
sealed interface TranslateState {
    data object Off : TranslateState

    /** Running but no cue translated yet. */
    data class Warming(val lang: String, val sinceMs: Long) : TranslateState

    data class Ready(val lang: String) : TranslateState

    data class Failed(val lang: String, val why: String) : TranslateState

    companion object {
        /**
         * Inactive wins over any translator state; Starting becomes Warming with the given start
         * time, Ready stays Ready, and any other state is cast to Failed for its reason.
         */
        fun of(active: Boolean, lang: String, state: SubTranslator.State, sinceMs: Long): TranslateState = when {
            !active -> Off
            state is SubTranslator.State.Starting -> Warming(lang, sinceMs)
            state is SubTranslator.State.Ready -> Ready(lang)
            else -> Failed(lang, (state as SubTranslator.State.Failed).reason)
        }
    }
}
