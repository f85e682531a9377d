/*
 * Retries a FocusRequester until its node can take focus. It makes up to eight tries 40 ms apart
 * and returns on the first success.
 */
package com.taldeno.gameday.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Focuses [r] as soon as its node is attached: requestFocus throws until then, so it is
 * retried for a few frames. Gives up quietly after about 300 ms.
 */
suspend fun requestSoon(r: FocusRequester) {
    repeat(8) {
        if (runCatching { r.requestFocus() }.isSuccess) return
        delay(40)
    }
}

/**
 * The JVM name keeps this extension's compiled signature apart from the top-level function with
 * the same parameters.
 */
@JvmName("requestSoonOn")
suspend fun FocusRequester.requestSoon() = requestSoon(this)
