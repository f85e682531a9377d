/*
 * Routes each Stall reported by the rate watcher to onStall. It adds the watcher itself, the
 * player, the optional connection, scope, rescue, model and the screen's playback state. As a
 * (Stall) -> Unit it can be used wherever that callback type is taken. It adds no filtering or
 * state of its own.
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

// Forwards rate-watcher stalls to the screen's handler.
class StallHandler(
    private val watch: RateWatch,
    private val isOpen: MutableState<Boolean>,
    private val copyState: MutableState<VodCopy?>,
    private val recovery: Recovery,
    private val player: ExoPlayer,
    private val connection: OneConnection?,
    private val title: VodTitle,
    private val scope: CoroutineScope,
    private val status: MutableState<String?>,
    private val errorState: MutableState<VodError?>,
    private val rescue: CopyRescue,
    private val model: VodModel,
    private val onSelect: (VodCopy?) -> Unit,
    private val seekPosition: MutableLongState,
    private val retryCount: MutableIntState,
    private val pendingCopy: MutableState<VodCopy?>,
    private val lastPosition: MutableLongState,
    private val startedAt: MutableState<Int>,
    private val elapsed: MutableLongState,
    private val bufferedMs: MutableLongState,
    private val flagState: MutableState<Flag?>,
    private val doneState: MutableState<Boolean>,
    private val lastSeen: MutableIntState
) : (Stall) -> Unit {
    /**
     * The stall goes last, after twenty-three bound values. Here startedAt is a MutableState<Int>
     * and lastSeen a MutableIntState. These two and the four MutableLongState fields must sit in
     * exactly the slots onStall declares, since a swap among same-typed holders would still
     * compile. The connection is forwarded even when null.
     */
    override fun invoke(stall: Stall): Unit = onStall(
        watch, isOpen, copyState, recovery, player, connection, title,
        scope, status, errorState, rescue, model, onSelect, seekPosition,
        retryCount, pendingCopy, lastPosition, startedAt, elapsed,
        bufferedMs, flagState, doneState, lastSeen, stall,
    )
}
