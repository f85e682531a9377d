/*
 * Turns the VOD player's events into the screen's Compose state and decides what happens when
 * playback ends or fails. Playback state changes set buffering, and on READY they clear the error,
 * reconnect and clash state. On ENDED they save progress and either move to the next item or exit.
 * Errors pass through a fixed ladder: the provider's own answer, the clash retry, a silent stop,
 * the slow-line handling, a quiet reconnect and finally a message on screen. Each callback held as
 * a State is read when the event fires, so the screen's latest lambda is always the one called.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodTitle
import com.taldeno.gameday.data.isConnectionLimit
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.vod.CopyRescue
import com.taldeno.gameday.vod.NextUp

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The VOD player's events, writing straight back into the screen's state.
 */
internal class VodPlayerListener(
    private val recovery: Recovery,
    private val player: ExoPlayer,
    private val model: VodModel,
    private val buffering: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val hadPlayed: MutableState<Boolean>,
    private val reconnecting: MutableState<Boolean>,
    private val clashTries: MutableIntState,
    private val play: MutableState<VodPlay>,
    private val duration: MutableLongState,
    private val endNow: State<NextUp.End?>,
    private val playNextNow: State<() -> Unit>,
    private val exitNow: State<(VodItem) -> Unit>,
    private val playing: MutableState<Boolean>,
    private val tracksNow: State<(Tracks) -> Unit>,
    private val rate: RateWatch,
    private val rescueNow: State<(Boolean, String?) -> Unit>,
    private val loadNearProbe: MutableState<Boolean>,
    private val reconnectAfter: MutableLongState,
    private val retry: MutableIntState,
    private val connections: OneConnection,
    private val rescuing: MutableState<Job?>,
    private val slowCard: MutableState<SlowCard?>,
    private val lowerTried: MutableState<Boolean>,
    private val title: VodTitle?,
    private val scope: CoroutineScope,
    private val rescue: CopyRescue,
    private val onCopy: (VodItem) -> Unit,
    private val cardDismissed: MutableState<Boolean>,
    private val cardLeftMs: MutableLongState,
    private val position: MutableLongState,
    private val notice: MutableState<Notice?>,
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        buffering.value = playbackState == Player.STATE_BUFFERING
        // READY marks the title as played, and hadPlayed then changes how later errors are judged
        // by providerAnswerOf, isDropout and the silent-stop check. Resetting clashTries to 0 lets
        // a later clash start its retries afresh.
        if (playbackState == Player.STATE_READY) {
            error.value = null
            ProviderTrouble.shared.played()
            SilentStreams.shared.played()
            hadPlayed.value = true
            reconnecting.value = false
            clashTries.intValue = 0
            recovery.ready("${play.value.title} ${play.value.subtitle}")
        }
        // Only a positive duration overwrites the stored one; ExoPlayer reports a negative
        // sentinel while the length is unknown, so the last known value is kept.
        if (playbackState == Player.STATE_READY && player.duration > 0) {
            duration.longValue = player.duration
        }
        if (playbackState == Player.STATE_ENDED) {
            // The stored duration fills both of entry's time values, and the save happens before
            // the screen either moves on or exits.
            model.saveProgress(entry(play.value, duration.longValue, duration.longValue))
            val done = endNow.value
            // Only NextUp.End.Next plays the next item; any other end value, null included, exits
            // with the current item.
            if (done is NextUp.End.Next) playNextNow.value() else exitNow.value(play.value.item)
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
    }

    /**
     * The handler is read at each event, so a replaced tracks handler takes effect without
     * re-registering this listener.
     */
    override fun onTracksChanged(tracks: Tracks) = tracksNow.value(tracks)

    /**
     * Every branch that acts returns, so only the first one that applies handles the error and the
     * order of the checks matters.
     */
    override fun onPlayerError(e: PlaybackException) {
        YagiLog.i("YagiPlay", "VOD ERROR ${e.errorCodeName}  ${play.value.title} ${play.value.subtitle}")
        // A straight answer from the provider beats every guess below
        providerAnswerOf(e, hadPlayed.value)?.let { theirs ->
            val key = "vod:${play.value.url.hashCode()}"
            // The key is built from the url's hashCode, the same form the silent-rate check below
            // uses. A SERVER verdict stops with the provider-down text; any other verdict asks
            // rescueNow for another copy, with false as its first argument.
            val verdict = ProviderTrouble.shared.answered(key)
            YagiLog.i("YagiPlay", providerErrorLog(
                theirs,
                verdict,
                if (verdict == ProviderTrouble.Verdict.SERVER) "stopped" else "another copy if there is one"
            ) + "  ${play.value.title} ${play.value.subtitle}")
            // Cleared before either outcome so no reconnect indicator is left showing.
            reconnecting.value = false
            if (verdict == ProviderTrouble.Verdict.SERVER) {
                error.value = providerDownText(theirs.said, theirs.status)
            } else {
                rescueNow.value(false, titleErrorText(theirs.said, theirs.status))
            }
            return
        }
        // The clash retry takes the error over when it applies
        if (clashRetry(hadPlayed, loadNearProbe, clashTries, player, play, error, reconnecting,
                reconnectAfter, retry, e)) return
        // A title that never started and that the rate watch reads as silent
        // is stopped quietly
        if (!isConnectionLimit(e) && !hadPlayed.value
            && rate.silent("vod:${play.value.url.hashCode()}", "${play.value.title} ${play.value.subtitle}")
        ) {
            silentStop(recovery, player, connections, reconnecting, rescuing, slowCard, error)
            return
        }
        // A load too slow to play goes to the slow-line handling; otherwise it
        // gets a quiet reconnect
        if (!isConnectionLimit(e) && rate.peek().slow) {
            // The lambda picks the label: the first time it offers one quality down, and once
            // lowerTried is set it says stopped. A null result skips tooSlow and falls through to
            // the quiet reconnect.
            rate.tooSlow("${play.value.title} ${play.value.subtitle}") {
                if (!lowerTried.value) "one quality down if there is one" else "stopped"
            }?.let {
                tooSlow(recovery, rate, player, connections, lowerTried, title, scope, rescuing, play,
                    reconnecting, rescue, model, onCopy, duration, clashTries, cardDismissed, cardLeftMs,
                    error, position, reconnectAfter, notice, slowCard, it)
                return
            }
            // If recover declines, the error continues to the connection-limit and dropout check
            // and then to the message.
            if (recover(recovery, play, reconnecting, player, error, reconnectAfter, retry, Stall.DROPPED)) {
                return
            }
        }
        // A connection limit or a dropout tries a quiet reconnect before
        // surfacing anything
        if ((isConnectionLimit(e) || isDropout(e, hadPlayed.value)) &&
            recover(recovery, play, reconnecting, player, error, reconnectAfter, retry, Stall.DROPPED)
        ) {
            return
        }
        // Reaching here means no recovery path took the error.
        reconnecting.value = false
        if (isConnectionLimit(e)) {
            error.value = "Your stream is in use on another device.\n" +
                "Your plan allows one at a time - stop it there, then press OK to retry."
        } else {
            // For example, ERROR_CODE_IO_NETWORK_CONNECTION_FAILED becomes "io network connection
            // failed" once its underscores are replaced below.
            val code = e.errorCodeName.removePrefix("ERROR_CODE_").lowercase(Locale.ROOT)
            val still = "This title won't play right now (${code.replace('_', ' ')}).\nOK to retry, Back to return."
            // Here rescueNow's first argument is the dropout flag, while the provider branch
            // always passes false.
            rescueNow.value(isDropout(e, hadPlayed.value), still)
        }
    }
}
