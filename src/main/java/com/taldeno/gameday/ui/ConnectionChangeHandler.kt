/*
 * Turns a connection report, an availability flag plus an optional error text, into one call of
 * onConnectionChanged that also carries the player, title, coroutine scope and the screen's state
 * holders. The class is itself a (Boolean, String?) -> Unit, so an instance can be handed over
 * wherever that callback type is taken. It keeps no state of its own and computes nothing.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodCopy
import com.taldeno.gameday.data.VodTitle
import com.taldeno.gameday.vod.CopyRescue

import kotlinx.coroutines.CoroutineScope

// Forwards connection changes to the screen's handler.
class ConnectionChangeHandler(
    private val player: ExoPlayer,
    private val title: VodTitle,
    private val scope: CoroutineScope,
    private val isOpen: MutableState<Boolean>,
    private val copyState: MutableState<VodCopy?>,
    private val status: MutableState<String?>,
    private val rescue: CopyRescue,
    private val model: VodModel,
    private val connection: OneConnection,
    private val onSelect: (VodCopy?) -> Unit,
    private val seekPosition: MutableLongState,
    private val recovery: Recovery,
    private val retryCount: MutableIntState,
    private val pendingCopy: MutableState<VodCopy?>,
    private val lastPosition: MutableLongState,
    private val errorState: MutableState<VodError?>,
    private val startedAt: MutableLongState,
    private val elapsed: MutableLongState,
    private val bufferedMs: MutableState<Long>,
    private val doneState: MutableState<Boolean>
) : (Boolean, String?) -> Unit {
    /**
     * Arguments are positional. seekPosition, lastPosition, startedAt and elapsed all share
     * MutableLongState, and isOpen and doneState share MutableState<Boolean>, so swapping any of
     * them would still compile. The event values available and err always go last. The same state
     * holder objects are passed on every call, so the target reads and writes their current
     * values, not copies taken at construction.
     */
    override fun invoke(available: Boolean, err: String?): Unit = onConnectionChanged(
        player, title, scope, isOpen, copyState, status, rescue, model,
        connection, onSelect, seekPosition, recovery, retryCount,
        pendingCopy, lastPosition, errorState, startedAt, elapsed,
        bufferedMs, doneState, available, err,
    )
}
