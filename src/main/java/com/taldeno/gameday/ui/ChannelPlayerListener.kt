/*
 * Mirrors ExoPlayer callbacks into the screen's Compose state holders and picks exactly one
 * response to each playback error. On READY it clears the failure and reconnecting flags, reports
 * success to the shared trouble trackers, and keeps any catch-up session's saved form and
 * seekability in line with what actually played. On ENDED, only a catch-up session is handed on to
 * catchUpEnded. onPlayerError tests its cases in a fixed order: active slow retry, provider
 * answer, silent stream, slow feed, then connection limit, catch-up fallback, dropout, HLS switch
 * and failure. Each branch returns, so no error gets two responses.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import com.taldeno.gameday.LiveTvModel
import com.taldeno.gameday.catchup.CatchUpAccess
import com.taldeno.gameday.catchup.CatchUpSession
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.timeshift.LiveShift

/**
 * Player listener for the live-channel screen: tracks the playback state and decides how each
 * playback error is answered (provider verdict, silent stop, slow-stream handling, catch-up
 * fallback, recovery or the failure card).
 */
class ChannelPlayerListener(
    val recovery: Recovery,
    private val buffering: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val hadPlayed: MutableState<Boolean>,
    private val reconnecting: MutableState<Boolean>,
    private val slow: MutableState<SlowRetry>,
    private val current: MutableState<LiveChannel>,
    private val catchUp: MutableState<CatchUpSession?>,
    private val catchUpAccess: CatchUpAccess?,
    val player: ExoPlayer,
    private val recordingEnded: MutableState<Boolean>,
    private val panel: MutableState<Boolean>,
    private val hls: MutableState<Boolean>,
    private val reconnectAfter: MutableLongState,
    private val notice: MutableState<Notice?>,
    private val rate: RateWatch,
    private val connections: OneConnection,
    private val shift: LiveShift,
    private val backup: MutableState<LiveChannel?>,
    private val providerDown: MutableState<ProviderAnswer?>,
    private val failedAnswer: MutableState<ProviderAnswer?>,
    private val slowCard: MutableState<SlowCard?>,
    private val lower: LowerOnce<LiveChannel>,
    private val model: LiveTvModel,
    private val retry: MutableIntState,
    private val connectionBusy: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // Written on every state change, so the flag drops as soon as the player leaves buffering
        // for any other state.
        writeBuffering(buffering, state == Player.STATE_BUFFERING)
        if (state == Player.STATE_READY) {
            ProviderTrouble.shared.played()
            SilentStreams.shared.played()
            writeFailed(failed, false)
            writeHadPlayed(hadPlayed, true)
            writeReconnecting(reconnecting, false)
            // Recovery is told the channel is ready only when no slow retry is active.
            if (!readSlow(slow).active) recovery.ready(readCurrent(current).title)
            readCatchUp(catchUp)?.let { session ->
                val access = catchUpAccess
                // Remember the catch-up form that actually played.
                if (access != null && access.form() != session.form) {
                    // Saved only when it differs from the stored form, so repeated READY callbacks
                    // do not rewrite it.
                    access.saveForm(session.form)
                }
                // Seekability is read here because the player reports it once the item is ready.
                // The session is copied and written only when the value changed, which avoids
                // needless state writes.
                val seekable = player.isCurrentMediaItemSeekable
                if (seekable != session.cursor.seekable) {
                    writeCatchUp(
                        catchUp,
                        session.copy(cursor = session.cursor.copy(seekable = seekable)),
                    )
                }
            }
        }
        if (state == Player.STATE_ENDED) {
            // A live channel reaching ENDED gets no handling here; only a catch-up session is
            // passed on.
            readCatchUp(catchUp)?.let { session ->
                catchUpEnded(
                    player,
                    recovery,
                    catchUp,
                    current,
                    recordingEnded,
                    panel,
                    hls,
                    reconnecting,
                    slow,
                    reconnectAfter,
                    notice,
                    session,
                )
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        YagiLog.i("YagiPlay", "CHANNEL ERROR ${error.errorCodeName}  ${readCurrent(current).title}")
        // While a slow retry is running, its own failure path handles the error.
        if (readSlow(slow).active) {
            // The error code name is passed on, and the general handling below is skipped
            // entirely.
            retryFailed(
                player,
                connections,
                shift,
                slow,
                current,
                error.errorCodeName,
            )
            return
        }
        // The provider gave an answer: stop, then show it either as the provider being down or as
        // the failure reason.
        val answered = providerAnswerOf(error, readHadPlayed(hadPlayed))
        if (answered != null) {
            // The verdict is keyed by the id that playing(backup, current) returns, which may
            // differ from the title that is logged.
            val verdict = ProviderTrouble.shared.answered(liveKey(playing(backup, current).id))
            // Only a SERVER verdict shows the provider-down card. Any other verdict shows the
            // answer as this channel's failure.
            val armed = verdict == ProviderTrouble.Verdict.SERVER
            YagiLog.i("YagiPlay", "${providerErrorLog(answered, verdict, "stopped")}  ${readCurrent(current).title}")
            // All connections are closed before the card state is written, so the card never
            // appears while the stream is still open.
            hangUpAll(player, connections, shift)
            if (armed) {
                writeProviderDown(providerDown, answered)
            } else {
                writeFailedAnswer(failedAnswer, answered)
                writeFailed(failed, true)
            }
            return
        }
        // A stream that never played and that the rate watch counts as silent is stopped.
        if (!isConnectionLimit(error) && !readHadPlayed(hadPlayed) && rate.silent("tv:${playing(backup, current).id}", readCurrent(current).title)) {
            silentStop(recovery, reconnecting, reconnectAfter, player, connections, shift, slowCard, slow, current)
            return
        }
        // Too slow a feed: try the channel's lower-quality copy, or stop; otherwise recover.
        if (!isConnectionLimit(error) && rate.peek().slow) {
            // The lower-quality copy is picked before asking the rate watch, because the lambda
            // uses it to build the log text: the copy's id, or "stopped" when there is none.
            val channel = lowerToTry(lower, catchUp, model, current, backup)
            val verdict = rate.tooSlow(readCurrent(current).title) {
                channel?.let { "trying its lower-quality copy (${it.id})" } ?: "stopped"
            }
            if (verdict != null) {
                // A non-null verdict means the feed is too slow. tooSlow then switches to the
                // lower copy or stops. A null verdict falls through to an ordinary recovery
                // instead.
                tooSlow(recovery, lower, rate, reconnecting, reconnectAfter, slow, current, backup, hls, notice, player, connections, shift, slowCard, verdict, channel)
                return
            }
            recover(
                recovery,
                model,
                slow,
                player,
                connections,
                shift,
                current,
                reconnecting,
                catchUp,
                backup,
                reconnectAfter,
                retry,
                Stall.DROPPED,
            )
            return
        }
        val session = readCatchUp(catchUp)
        // This yields null when there is no catch-up session, so the yielded branch cannot match
        // during live playback.
        val yielded = session?.afterHttpError(httpCodeOf(error))
        when {
            // Connection limit reached: recover, and flag the connection as busy if that fails.
            isConnectionLimit(error) -> {
                // Connection limit is tested before the catch-up fallback, so a limit error never
                // advances the session. The busy flag is set only when recover returns false.
                if (!recover(recovery, model, slow, player, connections, shift, current, reconnecting, catchUp, backup, reconnectAfter, retry, Stall.DROPPED, false)) writeConnectionBusy(connectionBusy, true)
            }
            // The catch-up session has another way to go after this HTTP error.
            yielded != null -> {
                writeCatchUp(catchUp, yielded)
                writeHls(hls, false)
            }
            // isDropout also looks at whether the stream ever played, so the same error can be
            // handled differently before and after first playback.
            isDropout(error, readHadPlayed(hadPlayed)) -> recover(recovery, model, slow, player, connections, shift, current, reconnecting, catchUp, backup, reconnectAfter, retry, Stall.DROPPED)
            // First other failure: switch to HLS once before showing the failure.
            !readHls(hls) -> writeHls(hls, true)
            else -> writeFailed(failed, true)
        }
    }
}
