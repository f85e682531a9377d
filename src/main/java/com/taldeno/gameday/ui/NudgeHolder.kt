package com.taldeno.gameday.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldeno.gameday.hopper.Nudge

/** Holds the currently shown nudge as observable Compose state. */
class NudgeHolder {
    /** The nudge currently shown, if any. */
    var shown: Nudge? by mutableStateOf(null)

    /** Whether [shown] was shown as a hop. */
    var hopped: Boolean by mutableStateOf(false)

    /**
     * Both fields are set together, so a new nudge never keeps the previous hop flag.
     */
    fun show(n: Nudge, hop: Boolean = false) {
        shown = n
        hopped = hop
    }

    /**
     * Resets the hop flag too, so a later show starts from false.
     */
    fun clear() {
        shown = null
        hopped = false
    }
}
