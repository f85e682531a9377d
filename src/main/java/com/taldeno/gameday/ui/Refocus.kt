package com.taldeno.gameday.ui

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester

/**
 * Where focus goes once the player leaves fullscreen: the requester to
 * focus, and an optional direction to move from there.
 */
internal data class Refocus(val target: FocusRequester, val move: FocusDirection?)
