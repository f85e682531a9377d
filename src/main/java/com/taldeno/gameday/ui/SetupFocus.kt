package com.taldeno.gameday.ui

import androidx.compose.ui.focus.FocusRequester

/** Focus state of the setup screen's action bar. */
internal class SetupFocus {
    val main = FocusRequester()
    internal var mainFocused = false
    internal var secondaryFocused = false

    // True only once a key has actually been pressed on the focused bar.
    // Separate from mainFocused/secondaryFocused, so a passive focus
    // landing alone doesn't make barFocused true.
    internal var pressed = false
    internal var cameFrom: FocusRequester? = null
    /**
     * Needs both a focused button and a real key press.
     */
    val barFocused: Boolean get() = (mainFocused || secondaryFocused) && pressed

    internal var bars = 0
    /**
     * With no bars shown, Default is returned because attaching focus to an absent button would
     * fail.
     */
    internal fun mainOrDefault(): FocusRequester = if (bars > 0) main else FocusRequester.Default
}
