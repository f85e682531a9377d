/*
 * Carries a copy the user picked into onCopyPicked, together with the title, model, player, scope,
 * focus requester and the screen's state holders. The class stands as a (VodCopy) -> Unit, so it
 * can be given wherever such a callback is taken. Nothing is decided or computed here; every value
 * is bound once in the constructor.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.exoplayer.ExoPlayer

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodCopy
import com.taldeno.gameday.data.VodTitle
import com.taldeno.gameday.vod.CopyRescue

import kotlinx.coroutines.CoroutineScope

// Forwards a picked copy to the screen's copy handler.
class CopyPickHandler(
    private val title: VodTitle,
    private val model: VodModel,
    private val player: ExoPlayer,
    private val scope: CoroutineScope,
    private val copyState: MutableState<VodCopy?>,
    private val requester: FocusRequester,
    private val seekPosition: MutableLongState,
    private val isOpen: MutableState<Boolean>,
    private val rescue: CopyRescue,
    private val onSelect: (VodCopy?) -> Unit,
    private val lastPosition: MutableLongState,
    private val recovery: Recovery,
    private val retryCount: MutableIntState,
    private val pendingCopy: MutableState<VodCopy?>,
    private val startedAt: MutableLongState,
    private val status: MutableState<String?>,
    private val elapsed: MutableLongState,
    private val bufferedMs: MutableLongState,
    private val errorState: MutableState<VodError?>
) : (VodCopy) -> Unit {
    /**
     * This is a positional call. seekPosition, lastPosition, startedAt, elapsed and bufferedMs are
     * all MutableLongState, and copyState and pendingCopy are both MutableState<VodCopy?>. A
     * mix-up among them would compile silently, so their order must follow onCopyPicked's
     * parameters exactly, with the picked copy last.
     */
    override fun invoke(copy: VodCopy): Unit = onCopyPicked(
        title, model, player, scope, copyState, requester,
        seekPosition, isOpen, rescue, onSelect, lastPosition, recovery,
        retryCount, pendingCopy, startedAt, status, elapsed, bufferedMs,
        errorState, copy,
    )
}
