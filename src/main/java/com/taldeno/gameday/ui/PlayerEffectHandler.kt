/*
 * Bundles the player, model, recovery, rate watcher, optional connection and a large set of
 * read-only and mutable states, so that one object can act as a Compose disposable effect. Its
 * type, (DisposableEffectScope) -> DisposableEffectResult, is interchangeable with the receiver
 * lambda DisposableEffect accepts. Compose keeps the returned result and runs its disposal when
 * the effect leaves composition or restarts. positionState, durationState, bufferingState,
 * playingState and speedState are taken as read-only State, while the rest are mutable holders.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodCopy
import com.taldeno.gameday.data.VodTitle
import com.taldeno.gameday.vod.CopyRescue

import kotlinx.coroutines.CoroutineScope

// Sets up the screen's player effect.
class PlayerEffectHandler(
    private val player: ExoPlayer,
    private val recovery: Recovery,
    private val model: VodModel,
    private val isOpen: MutableState<Boolean>,
    private val copyState: MutableState<VodCopy?>,
    private val status: MutableState<String?>,
    private val errorState: MutableState<VodError?>,
    private val retryCount: MutableIntState,
    private val pendingCopy: MutableState<VodCopy?>,
    private val seekPosition: MutableLongState,
    private val positionState: State<Long>,
    private val durationState: State<Long>,
    private val bufferingState: State<Boolean>,
    private val lastPosition: MutableState<Long>,
    private val playingState: State<Boolean>,
    private val watch: RateWatch,
    private val speedState: State<Float>,
    private val rateState: MutableState<Float?>,
    private val elapsed: MutableLongState,
    private val startedAt: MutableIntState,
    private val connection: OneConnection?,
    private val subsState: MutableState<TranslatedSubs>,
    private val trackState: MutableState<Tracks?>,
    private val enabledState: MutableState<Boolean>,
    private val title: VodTitle,
    private val scope: CoroutineScope,
    private val rescue: CopyRescue,
    private val onSelect: (VodCopy?) -> Unit,
    private val flagState: MutableState<Flag?>,
    private val bufferedMs: MutableLongState,
    private val lastSeen: MutableLongState,
    private val doneState: MutableState<Boolean>
) : (DisposableEffectScope) -> DisposableEffectResult {
    // effectScope is passed last because Compose produces a DisposableEffectResult only through
    // DisposableEffectScope.onDispose, so observePlayer needs the scope to build what this
    // returns. The connection is captured as it was at construction and may be null. The state
    // holders are shared objects, so later writes to them are seen. The many same-typed holders
    // mean the argument order must match observePlayer's parameters slot for slot.
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult =
        observePlayer(
            player, recovery, model, isOpen, copyState, status, errorState,
            retryCount, pendingCopy, seekPosition, positionState,
            durationState, bufferingState, lastPosition, playingState, watch,
            speedState, rateState, elapsed, startedAt, connection, subsState,
            trackState, enabledState, title, scope, rescue, onSelect,
            flagState, bufferedMs, lastSeen, doneState, effectScope,
        )
}
