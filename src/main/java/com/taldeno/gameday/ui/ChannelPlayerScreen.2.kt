package com.taldeno.gameday.ui

import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.exoplayer.ExoPlayer
import com.taldeno.gameday.LiveTvModel
import com.taldeno.gameday.Pro
import com.taldeno.gameday.catchup.CatchUpAccess
import com.taldeno.gameday.catchup.CatchUpSession
import com.taldeno.gameday.catchup.RestartOption
import com.taldeno.gameday.catchup.TimeshiftCursor
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.home.HomeMemory
import com.taldeno.gameday.home.UseEvent
import com.taldeno.gameday.hopper.HopperItem
import com.taldeno.gameday.hopper.HopperItems
import com.taldeno.gameday.hopper.Slot
import com.taldeno.gameday.hopper.SlotKind
import com.taldeno.gameday.remote.HopAnswer
import com.taldeno.gameday.timeshift.LiveShift
import com.taldeno.gameday.timeshift.ShiftPolicy
import java.time.Instant
import java.time.ZoneId

private fun restartShow(
    access: CatchUpAccess?,
    recovery: Recovery,
    zone: MutableState<ZoneId?>,
    channel: MutableState<LiveChannel>,
    catchUp: MutableState<CatchUpSession?>,
    restartShown: MutableState<Boolean>,
    waitingForStream: MutableState<Boolean>,
    recovering: MutableState<Boolean>,
    stalled: MutableState<Boolean>,
    slowRetry: MutableState<SlowRetry>,
    resumeDeadline: MutableLongState,
    option: RestartOption,
) {
    // Without a known zone or catch-up access the restart does nothing and no state is touched.
    val zone = zoneOf(zone) ?: return
    val access = access ?: return
    YagiLog.i("YagiPlay", "CATCHUP restart  ${channelOf(channel).title}")
    val streamId = option.streamId
    val title = option.title
    val startTs = option.start

    // Play the show from its start, with a cursor running from there up to now.
    setCatchUp(
        catchUp,
        CatchUpSession(
            streamId,
            zone,
            title,
            startTs,
            TimeshiftCursor.start(option.start, Instant.now(), option.archiveDays, SystemClock.uptimeMillis()),
            access.form(),
        ),
    )
    // The restart replaces whatever was in progress, so the waiting, recovering, stalled,
    // slow-retry and resume-deadline states from the old stream are all cleared; -1 marks no
    // resume deadline.
    setRestartShown(restartShown, false)
    setWaitingForStream(waitingForStream, false)
    setRecovering(recovering, false)
    recovery.reset()
    setStalled(stalled, false)
    setSlowRetry(slowRetry, slowRetryOf(slowRetry).off(channelOf(channel).title, "restart"))
    setResumeDeadline(resumeDeadline, -1L)
}

/** Moves the catch-up cursor by [holdMillis] and pushes the deadline five seconds out. */
internal fun step(player: ExoPlayer, catchUp: MutableState<CatchUpSession?>, deadline: MutableLongState, holdMillis: Long) {
    val session = catchUpOf(catchUp) ?: return
    setCatchUp(
        catchUp,
        session.copy(cursor = session.cursor.press(holdMillis, player.currentPosition, SystemClock.uptimeMillis())),
    )
    // Every press pushes the deadline out again, so it runs five seconds past the last press
    // rather than the first.
    setDeadline(deadline, SystemClock.uptimeMillis() + 5000L)
}

/**
 * What pressing play/pause means right now.
 * [ShiftPolicy.pauseKind] makes the decision from whether a rewindable shift is
 * active and whether a catch-up session is running.
 */
private fun pauseKind(
    shift: LiveShift,
    catchUp: MutableState<CatchUpSession?>,
): ShiftPolicy.PauseKind =
    ShiftPolicy.pauseKind(shift.active && shift.rewind, catchUpOf(catchUp) != null)

/**
 * What the row is paused with right now, or null when it is not paused.
 * A paused active shift is BUFFER, then a hold-pause is HOLD, then a stop-pause is STOP.
 */
internal fun pausedKind(
    shift: LiveShift,
    holdPaused: MutableState<Boolean>,
    stopPaused: MutableState<Boolean>,
): ShiftPolicy.PauseKind? = when {
    // Order matters: a paused active shift wins over the hold and stop flags, and hold wins over
    // stop when both are set.
    shift.active && shift.paused -> ShiftPolicy.PauseKind.BUFFER
    isHoldPaused(holdPaused) -> ShiftPolicy.PauseKind.HOLD
    isStopPaused(stopPaused) -> ShiftPolicy.PauseKind.STOP
    else -> null
}

/**
 * Come back from a stop-pause: rejoin live.
 *
 * Clears the pause state and bumps [retryCountOf] so the stream is tuned again.
 * Called from [togglePause] when a stop-paused row is resumed.
 */
private fun resumeLive(
    recovery: Recovery,
    channel: MutableState<LiveChannel>,
    stopPaused: MutableState<Boolean>,
    proLineShown: MutableState<Boolean>,
    stalled: MutableState<Boolean>,
    slowRetry: MutableState<SlowRetry>,
    resumeDeadline: MutableLongState,
    retries: MutableIntState,
) {
    YagiLog.i("YagiPlay", "RESUME live after a stop-pause  ${channelOf(channel).title}")
    setStopPaused(stopPaused, false)
    setProLineShown(proLineShown, false)
    recovery.reset()
    setStalled(stalled, false)
    setSlowRetry(slowRetry, slowRetryOf(slowRetry).off(channelOf(channel).title, "resume"))
    setResumeDeadline(resumeDeadline, -1L)
    // Bumping the retry count is what makes the stream tune again; clearing the pause flags alone
    // would leave the player stopped.
    setRetryCount(retries, retryCountOf(retries) + 1)
}

/**
 * Handles a play/pause press.
 *
 *  - BUFFER: pauses or resumes the live shift.
 *  - HOLD: toggles the hold-pause and with it whether the player plays when ready.
 *  - STOP: stops the stream outright, or rejoins live if it was already stopped.
 */
internal fun togglePause(
    shift: LiveShift,
    player: ExoPlayer,
    connection: OneConnection,
    preferences: SharedPreferences,
    pauseDeadline: MutableLongState,
    catchUp: MutableState<CatchUpSession?>,
    holdPaused: MutableState<Boolean>,
    stopPaused: MutableState<Boolean>,
    recovery: Recovery,
    channel: MutableState<LiveChannel>,
    proLineShown: MutableState<Boolean>,
    stalled: MutableState<Boolean>,
    slowRetry: MutableState<SlowRetry>,
    resumeDeadline: MutableLongState,
    retries: MutableIntState,
) {
    // The pause deadline is pushed five seconds out on every press, whichever kind of pause it
    // turns out to be.
    setPauseDeadline(pauseDeadline, SystemClock.uptimeMillis() + 5000L)
    when (pauseKind(shift, catchUp)) {
        ShiftPolicy.PauseKind.BUFFER ->
            if (shift.paused) shift.resume() else {
                shift.pause()
                HomeMemory.note(UseEvent.LIVE_PAUSED)
            }
        ShiftPolicy.PauseKind.HOLD ->
            setHoldPaused(holdPaused, !isHoldPaused(holdPaused)).also { player.playWhenReady = !isHoldPaused(holdPaused) }
        ShiftPolicy.PauseKind.STOP ->
            if (isStopPaused(stopPaused)) {
                resumeLive(recovery, channel, stopPaused, proLineShown, stalled, slowRetry, resumeDeadline, retries)
            } else {
                // Stop the stream and hang up the connection rather than just pausing the decoder.
                HomeMemory.note(UseEvent.LIVE_PAUSED)
                YagiLog.i("YagiPlay", "PAUSE stops the stream (no buffer)  ${channelOf(channel).title}")
                player.stop()
                connection.hangUp()
                shift.stop()
                setStopPaused(stopPaused, true)
                setStalled(stalled, false)
                setSlowRetry(slowRetry, slowRetryOf(slowRetry).off(channelOf(channel).title, "paused"))
                // The stored flag is read before proLine decides, and written only when the line
                // is actually shown, so a press that does not show the line leaves later presses
                // free to show it.
                val shown = preferences.getBoolean("pause_pro_line_shown", false)
                setProLineShown(
                    proLineShown,
                    ShiftPolicy.proLine(
                        ShiftPolicy.PauseKind.STOP,
                        Pro.launched,
                        Pro.isUnlockedNow(),
                        shown,
                    ),
                )
                // The pro line is shown only once.
                if (isProLineShown(proLineShown)) {
                    preferences.edit().putBoolean("pause_pro_line_shown", true).apply()
                }
            }
    }
}

/**
 * Stops playback when the app goes to the background and rejoins live when it
 * comes back. The rejoin only runs if the background stop happened.
 */
private fun DisposableEffectScope.lifecycleEffect(
    lifecycle: Lifecycle,
    player: ExoPlayer,
    connection: OneConnection,
    shift: LiveShift,
    remote: HopperRemote,
    recovery: Recovery,
    current: MutableState<LiveChannel>,
    slowRetry: MutableState<SlowRetry>,
    resumePending: MutableState<Boolean>,
    catchUp: MutableState<CatchUpSession?>,
    stopPaused: MutableState<Boolean>,
    proLine: MutableState<Boolean>,
    stalled: MutableState<Boolean>,
    deadline: MutableLongState,
    retries: MutableIntState,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                YagiLog.i("YagiPlay", "BACKGROUND stopped  ${channelOf(current).title}")
                player.stop()
                // Hang up the connection as well as stopping the player.
                connection.hangUp()
                shift.stop()
                setSlowRetry(slowRetry, slowRetryOf(slowRetry).off(channelOf(current).title, "in the background"))
                setResumePending(resumePending, true)
                // The remote is reset along with the stream, so the hopper does not stay open
                // across the background stop.
                remote.reset()
            }
            // Only a stop that happened in ON_STOP sets this flag, so an ON_START without a prior
            // background stop (first start, or a start after the observer was added) does nothing.
            Lifecycle.Event.ON_START -> if (isResumePending(resumePending)) {
                setResumePending(resumePending, false)
                // A running catch-up session keeps its place across the stop.
                catchUpOf(catchUp)?.let { update ->
                    setCatchUp(catchUp, update.copy(cursor = update.cursor.reconnect(player.currentPosition, Instant.now(), SystemClock.uptimeMillis())))
                }
                setStopPaused(stopPaused, false)
                setProLineShown(proLine, false)
                recovery.reset()
                setStalled(stalled, false)
                setSlowRetry(slowRetry, slowRetryOf(slowRetry).off(channelOf(current).title, "back in front"))
                setResumeDeadline(deadline, -1L)
                // Same as a stop-pause resume: the retry count bump makes the stream tune again
                // after the background stop.
                setRetryCount(retries, retryCountOf(retries) + 1)
            }
            else -> Unit
        }
    }
    lifecycle.addObserver(observer)
    // The observer is removed when the effect leaves, so a disposed screen never stops or resumes
    // a player it no longer owns.
    return onDispose { lifecycle.removeObserver(observer) }
}

internal fun lastKey(state: MutableState<Key?>): Key? = state.value

private fun currentKey(state: MutableState<LiveChannel>): String {
    return Slot.keyOf(SlotKind.CHANNEL, channelOf(state).id.toString())
}

/**
 * Hop to [item]. Channels are switched to on this screen; any other slot is
 * handed to the hopper host. [back] reports the hop as a hop back.
 */
private fun hopTo(
    current: MutableState<LiveChannel>,
    notice: MutableState<Notice?>,
    hopper: State<HopperHost>,
    model: LiveTvModel,
    user: Recovery,
    catchUp: MutableState<CatchUpSession?>,
    recovering: MutableState<Boolean>,
    tuning: MutableState<Boolean>,
    stalled: MutableState<Boolean>,
    stopPaused: MutableState<Boolean>,
    slowRetry: MutableState<SlowRetry>,
    deadline: MutableLongState,
    screen: MutableState<LiveChannel>,
    item: HopperItem,
    back: Boolean = false,
) {
    // Hopping to the slot already playing is a no-op, so the host records no hop and nothing is
    // switched.
    if (item.key == currentKey(current)) return
    val game = item.game
    // A game slot with no game or no streams is refused with a notice before the host records
    // anything.
    if (item.slot.kind == SlotKind.GAME && (game == null || game.streams.isEmpty())) {
        setNotice(notice, Notice("No stream for ${item.slot.title} yet"))
        return
    }
    val host = hopperHost(hopper)
    (if (back) host.hoppedBack else host.hopped)(HopperItems.slotOf(channelOf(current)), item.slot)
    if (item.slot.kind == SlotKind.CHANNEL) {
        // A channel slot whose item carries no channel is recorded as a hop but switches nothing.
        item.channel?.let { channel ->
            switchTo(model, current, user, catchUp, recovering, tuning, stalled, stopPaused, slowRetry, deadline, notice, screen, channel)
        }
    } else {
        hopperHost(hopper).hopTo(item)
    }
}

private fun isStopPending(state: MutableState<Boolean>): Boolean = state.value

private fun setStopPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isResumePending(state: MutableState<Boolean>): Boolean = state.value

private fun setResumePending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Hop back to the slot the hopper host hands back, or tell the user when that
 * slot can no longer be resolved.
 */
internal fun hopBack(
    hopper: State<HopperHost>,
    notice: MutableState<Notice?>,
    current: MutableState<LiveChannel>,
    model: LiveTvModel,
    user: Recovery,
    catchUp: MutableState<CatchUpSession?>,
    recovering: MutableState<Boolean>,
    tuning: MutableState<Boolean>,
    stalled: MutableState<Boolean>,
    stopPaused: MutableState<Boolean>,
    slowRetry: MutableState<SlowRetry>,
    deadline: MutableLongState,
    screen: MutableState<LiveChannel>,
) {
    // Nothing to hop back to ends here silently; a slot that no longer resolves gets a notice
    // instead.
    val slot = hopperHost(hopper).hopBack() ?: return
    val main = hopperHost(hopper).resolve(slot)
    if (main == null) {
        setNotice(notice, Notice("${slot.title} isn't on any more"))
        return
    }
    hopTo(current, notice, hopper, model, user, catchUp, recovering, tuning, stalled, stopPaused, slowRetry, deadline, screen, main, back = true)
}

/**
 * Open the hopper on [remote] with every item's key, highlighting the key
 * [hopperStart] picks for [startKey]. [note] records the open as a use event.
 */
private fun openHopper(
    remote: HopperRemote,
    peek: MutableState<Peek?>,
    hopper: State<HopperHost>,
    current: MutableState<LiveChannel>,
    startKey: String? = null,
    note: Boolean = true,
) {
    setPeek(peek, null)
    if (note) {
        HomeMemory.note(UseEvent.HOPPER_OPENED)
    }
    remote.open(
        hopperHost(hopper).items.map { it.key },
        hopperStart(hopperHost(hopper).items, currentKey(current), startKey),
    )
}

/** Answers a hop request from the phone: refuses it, or closes the hopper and hops. */
private fun phoneItem(
    picker: HopperRemote,
    watch: NudgeHolder,
    current: MutableState<LiveChannel>,
    overlay: MutableState<Peek?>,
    games: MutableState<Boolean>,
    notice: MutableState<Notice?>,
    hopper: State<HopperHost>,
    model: LiveTvModel,
    user: Recovery,
    catchUp: MutableState<CatchUpSession?>,
    recovering: MutableState<Boolean>,
    stalled: MutableState<Boolean>,
    stopPaused: MutableState<Boolean>,
    slowRetry: MutableState<SlowRetry>,
    deadline: MutableLongState,
    screen: MutableState<LiveChannel>,
    item: HopperItem,
): HopAnswer {
    // A request for what is already playing answers OK without closing the hopper or hopping.
    if (item.key == currentKey(current)) return HopAnswer.OK
    // A refusal is returned before anything is closed, so a refused request leaves the hopper and
    // overlays as they were.
    HopAnswer.refusal(item)?.let { return it }

    // Close the hopper and clear the overlays before hopping.
    picker.closeAll()
    setPeek(overlay, null)
    setWaitingForStream(games, false)
    watch.clear()
    // games is passed where hopTo takes its tuning flag, so the same state cleared just above is
    // the one the switch sets.
    hopTo(current, notice, hopper, model, user, catchUp, recovering, games, stalled, stopPaused, slowRetry, deadline, screen, item, back = false)
    return HopAnswer.OK
}
