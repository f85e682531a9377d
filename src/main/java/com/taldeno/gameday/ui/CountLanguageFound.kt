/*
 * Adds one to a Compose int state, so its readers recompose.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableIntState

// One more language found.
internal fun countLanguageFound(languagesFound: MutableIntState) {
    languagesFound.intValue = languagesFound.intValue + 1
}
