package com.taldeno.gameday.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Whether Labs is on. Null until a screen that knows has answered. */
object LabsState {
    /**
     * Held in Compose state, so screens reading it redraw once the answer arrives. Treat null as
     * "not known yet", not as off.
     */
    var on: Boolean? by mutableStateOf(null)
}
