/*
 * Supports recovering a stream that stalls or fails during playback. Plain functions classify
 * playback errors and decide whether a stall should switch to buffering. Two composables run
 * coroutine loops against an ExoPlayer. StallWatchdog feeds a StallClock once a second and reports
 * a single stall. SlowRetryRunner moves a SlowRetry through probation, timed attempts and a
 * steadiness check, and hands each result back to the caller, which supplies the next SlowRetry.
 * Callbacks are read through rememberUpdatedState, so the loops keep running across recompositions
 * while still calling the newest lambdas.
 */
package com.taldeno.gameday.ui

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.vod.LoadFailure
import kotlinx.coroutines.delay

fun streamKind(catchUp: Boolean): StreamKind = if (catchUp) StreamKind.CATCH_UP else StreamKind.LIVE

/**
 * This is true only for a stall other than ENDED, while the buffer is active, on a non-catch-up
 * stream. For example, a live stall with the buffer active gives true, and the same stall with
 * catchUp set gives false.
 */
fun stallToBuffer(stall: Stall, bufferActive: Boolean, catchUp: Boolean): Boolean =
    stall != Stall.ENDED && bufferActive && !catchUp

/** A dropout is falling behind the live window, or an IO error (2xxx) once playback had started. */
fun isDropout(error: PlaybackException, hadPlayed: Boolean): Boolean =
    error.errorCode == 1002 || (hadPlayed && error.errorCode in 2000..2999)

/** Walks the cause chain: the first HTTP response code found, and the class of the innermost cause. */
fun PlaybackException.loadFailure(): LoadFailure {
    var deepest: Throwable = this
    var cause = this.cause
    var httpCode: Int? = null
    // The identity check stops the walk when a cause names itself as its own cause.
    while (cause != null && cause !== deepest) {
        // Only the outermost HTTP response code is kept, and deeper ones are ignored.
        if (httpCode == null && cause is HttpDataSource.InvalidResponseCodeException) {
            httpCode = cause.responseCode
        }
        deepest = cause
        cause = cause.cause
    }
    // When the exception has no cause, deepest is still this exception, so causeName is null.
    val causeName = deepest.takeIf { it !== this }?.javaClass?.simpleName
    return LoadFailure(errorCode, httpCode, causeName)
}

/** Samples the player once a second and reports the first stall its [StallClock] calls. */
@Composable
fun StallWatchdog(
    player: ExoPlayer,
    key: Any,
    bufferingLimitMs: Long = 8_000L,
    kind: StreamKind = StreamKind.VOD,
    onStall: (Stall) -> Unit,
) {
    val report by rememberUpdatedState(onStall)
    // A new clock starts whenever player, key or kind changes. A change to bufferingLimitMs alone
    // keeps the running loop.
    LaunchedEffect(player, key, kind) {
        val clock = StallClock(bufferingLimitMs, SystemClock.uptimeMillis(), kind)
        while (true) {
            delay(1_000L)
            // Decoder counters are used only while a video format is set. Otherwise the clock
            // receives null for the rendered count.
            val counters = player.videoDecoderCounters?.takeIf { player.videoFormat != null }
            // ensureUpdated makes the counter fields current before they are read.
            counters?.ensureUpdated()
            val stall = clock.sample(
                SystemClock.uptimeMillis(),
                player.playWhenReady,
                player.playbackState,
                player.currentPosition,
                counters?.renderedOutputBufferCount,
            )
            if (stall != null) {
                YagiLog.i("YagiPlay", "WATCHDOG ${stall.label}")
                report(stall)
                // The loop ends after the first stall, so each key gets at most one report.
                return@LaunchedEffect
            }
        }
    }
}

@Composable
fun SlowRetryRunner(
    player: ExoPlayer,
    retry: SlowRetry,
    label: () -> String,
    onTry: (SlowRetry) -> Unit,
    onSteady: () -> Unit,
    onFailed: (String) -> Unit,
    onProbationOver: () -> Unit,
) {
    val current by rememberUpdatedState(retry)
    val tryNext by rememberUpdatedState(onTry)
    val steady by rememberUpdatedState(onSteady)
    val failed by rememberUpdatedState(onFailed)
    val probationDone by rememberUpdatedState(onProbationOver)

    // Ends the probation once its deadline passes; no deadline set means nothing to wait for.
    LaunchedEffect(retry.probationUntil) {
        // A probationUntil of zero or less means no probation.
        val until = retry.probationUntil.takeIf { it > 0L } ?: return@LaunchedEffect
        // A deadline that has already passed gives a zero delay, so the callback fires at once.
        delay((until - SystemClock.uptimeMillis()).coerceAtLeast(0L))
        probationDone()
    }

    // Waits until the next attempt is due, then hands it on.
    LaunchedEffect(retry.phase, retry.nextAt) {
        // A null dueIn means no attempt is pending. Reading through current gives the newest
        // SlowRetry even though the effect restarts only on phase or nextAt.
        val wait = current.dueIn(SystemClock.uptimeMillis()) ?: return@LaunchedEffect
        delay(wait)
        // attempt can return null, and then nothing is handed on.
        current.attempt(SystemClock.uptimeMillis(), label())?.let { tryNext(it) }
    }

    // While an attempt is running, checks every half second whether playback has settled.
    LaunchedEffect(retry.phase, retry.tries) {
        if (!current.trying) return@LaunchedEffect
        val check = SteadyCheck(SystemClock.uptimeMillis())
        while (true) {
            delay(500L)
            val counters = player.videoDecoderCounters?.takeIf { player.videoFormat != null }
            counters?.ensureUpdated()
            // Progress is the rendered frame count when video counters exist. Otherwise it falls
            // back to the playback position in milliseconds.
            val progress = counters?.renderedOutputBufferCount?.toLong() ?: player.currentPosition
            val playing = player.playbackState == Player.STATE_READY && player.playWhenReady
            when (check.sample(SystemClock.uptimeMillis(), playing, progress)) {
                SteadyCheck.Verdict.WAIT -> Unit
                SteadyCheck.Verdict.STEADY -> {
                    steady()
                    return@LaunchedEffect
                }
                SteadyCheck.Verdict.TOO_LONG -> {
                    failed("not steady in 30 s")
                    return@LaunchedEffect
                }
            }
        }
    }
}

fun slowRetryLine(retry: SlowRetry): String =
    if (retry.trying) "Trying again now\u2026" else "Trying again every minute  \u00b7  OK to try now"

/** Swallows Back and closes on its key-up. */
fun Modifier.closeOnBack(onClose: () -> Unit): Modifier = onPreviewKeyEvent { e ->
    if (e.key != Key.Back) return@onPreviewKeyEvent false
    // Key-down is consumed too, so Back never reaches other handlers, and the close happens only
    // on release.
    if (e.type == KeyEventType.KeyUp) onClose()
    true
}

@Composable
fun ReconnectingPill() {
    NoticeOverlay(Notice("Reconnecting\u2026", NoticeKind.Busy))
}
