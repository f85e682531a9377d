package com.taldeno.gameday.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

// Focuses [first] after a short delay; a failed request is ignored.
private suspend fun focusAfterDelay(first: FocusRequester) {
    // Waits 100 ms before requesting focus.
    delay(100)
    runCatching { first.requestFocus() }
}
