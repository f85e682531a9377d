/*
 * Wraps onEpisodeRetry as a no-argument () -> Unit, so a retry can be started from anywhere that
 * takes a plain action. The episode, model, rescue, player and state holders are already bound.
 * Unlike the other handlers, it holds no coroutine scope and no title.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.Episode
import com.taldeno.gameday.data.VodCopy
import com.taldeno.gameday.vod.CopyRescue

// Forwards an episode retry to the screen's handler.
class EpisodeRetryHandler(
    private val episode: Episode?,
    private val model: VodModel,
    private val rescue: CopyRescue,
    private val player: ExoPlayer,
    private val seekPosition: MutableLongState,
    private val isLoading: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val recovery: Recovery,
    private val retryCount: MutableIntState,
    private val errorState: MutableState<VodError?>,
    private val startedAt: MutableLongState,
    private val pendingCopy: MutableState<VodCopy?>,
    private val elapsed: MutableLongState,
    private val bufferedMs: MutableLongState
) : () -> Unit {
    /**
     * The episode may be null and is passed on as it is, without a check here. Four
     * MutableLongState values (seekPosition, startedAt, elapsed, bufferedMs) travel side by side,
     * so their order has to match onEpisodeRetry's parameters.
     */
    override fun invoke(): Unit = onEpisodeRetry(
        episode, model, rescue, player, seekPosition, isLoading, status,
        recovery, retryCount, errorState, startedAt, pendingCopy, elapsed,
        bufferedMs,
    )
}
