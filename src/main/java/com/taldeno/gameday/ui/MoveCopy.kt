/*
 * Forwards a copy switch straight to switchTo, handing on the model, the copy callback and every
 * playback, recovery, card, error and position state holder unchanged.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodCopy
import com.taldeno.gameday.data.VodItem

/**
 * Takes copy and pos first, but switchTo expects them last, after reconnectAfter, so both orders
 * must change together if either signature changes; as a suspend function it needs a coroutine
 * caller.
 */
suspend fun moveCopy(
    copy: VodCopy, pos: Long,
    model: VodModel, onCopy: (VodItem) -> Unit, play: MutableState<VodPlay>,
    player: ExoPlayer, duration: MutableLongState,
    recovery: Recovery?, clashTries: MutableIntState,
    cardDismissed: MutableState<Boolean>, cardLeftMs: MutableLongState,
    error: MutableState<String?>, position: MutableLongState,
    reconnectAfter: MutableLongState,
): Boolean =
    /** Switches playback to the copy at `pos` and returns switchTo's result. */
    switchTo(model, onCopy, play, player, duration, recovery, clashTries,
        cardDismissed, cardLeftMs, error, position, reconnectAfter, copy, pos)
