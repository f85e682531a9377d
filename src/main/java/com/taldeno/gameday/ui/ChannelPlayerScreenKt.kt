package com.taldeno.gameday.ui

import android.os.SystemClock
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.media3.exoplayer.ExoPlayer
import com.taldeno.gameday.LiveTvModel
import com.taldeno.gameday.catchup.CatchUp
import com.taldeno.gameday.catchup.CatchUpAccess
import com.taldeno.gameday.catchup.CatchUpEnd
import com.taldeno.gameday.catchup.CatchUpSession
import com.taldeno.gameday.catchup.RestartCheck
import com.taldeno.gameday.catchup.ZoneState
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.Programme
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.home.HomeMemory
import com.taldeno.gameday.home.UseEvent
import com.taldeno.gameday.timeshift.LiveShift
import java.time.Instant
import java.time.ZoneId

/** Records [retry] and starts another attempt at the stream. */
private fun startTry(
    slowRetry: MutableState<SlowRetry>,
    catchUp: MutableState<CatchUpSession?>,
    player: ExoPlayer,
    loadedNaturally: MutableState<Boolean>,
    offset: MutableLongState,
    retryCount: MutableIntState,
    retry: SlowRetry,
) {
    // Later tries leave the catch-up cursor alone and only the first attempt reconciles it with
    // the player, so repeated failures don't keep moving the catch-up position.
    slowRetry.value = retry
    // The position is read here, before the rebuild, because the next attempt starts from the
    // reconciled cursor.
    if (retry.tries == 1) {
        catchUp.value?.let { s ->
            // The player still reports where it got to, so the cursor is
            // reconciled with that position (see TimeshiftCursor.reconnect).
            catchUp.value = s.copy(cursor = s.cursor.reconnect(player.currentPosition, Instant.now(), SystemClock.uptimeMillis()))
        }
    }
    // An automatic attempt uses offset -1 and loadedNaturally false, unlike a user reload, which
    // sets 0 and true. Keep the two paths apart.
    loadedNaturally.value = false
    offset.longValue = -1L
    // Every attempt bumps the count by exactly one, so two successive attempts never leave it
    // holding the same value.
    retryCount.intValue++
}

/** Starts the pending slow retry right away, if there is one to start. */
private fun tryNow(
    slowRetry: MutableState<SlowRetry>,
    current: MutableState<LiveChannel>,
    catchUp: MutableState<CatchUpSession?>,
    player: ExoPlayer,
    loadedNaturally: MutableState<Boolean>,
    offset: MutableLongState,
    retryCount: MutableIntState,
) {
    // A null result means there is no pending retry to start, so nothing is recorded and the count
    // is not bumped.
    val retry = slowRetry.value.tryNow(SystemClock.uptimeMillis(), current.value.title) ?: return
    startTry(slowRetry, catchUp, player, loadedNaturally, offset, retryCount, retry)
}

/** A reload asked for by the user. */
private fun reload(
    once: LowerOnce<LiveChannel>,
    recovery: Recovery,
    watch: RateWatch,
    slowCard: MutableState<SlowCard?>,
    current: MutableState<LiveChannel>,
    reloaded: MutableState<LiveChannel?>,
    catchUp: MutableState<CatchUpSession?>,
    player: ExoPlayer,
    loadedNaturally: MutableState<Boolean>,
    slowRetry: MutableState<SlowRetry>,
    offset: MutableLongState,
    retryCount: MutableIntState,
) {
    // The retry copy is only asked for while the slow card is showing. Otherwise the current
    // override in reloaded is kept.
    if (slowCard.value != null) {
        once.retry()?.let { fresh ->
            // A retried copy that is the channel itself needs no override.
            reloaded.value = if (fresh.id == current.value.id) null else fresh
        }
    }
    // Recovery and patience are reset before the state changes below, so the new load starts with
    // a clean count.
    recovery.manual(current.value.title)
    watch.patience.reset()
    // Keep the catch-up position across the rebuild.
    catchUp.value?.let { s ->
        catchUp.value = s.copy(cursor = s.cursor.reconnect(player.currentPosition, Instant.now(), SystemClock.uptimeMillis()))
    }
    loadedNaturally.value = true
    // A manual reload switches off any pending slow retry, so the two don't both restart the
    // stream.
    slowRetry.value = slowRetry.value.off(current.value.title, "reload")
    // Offset 0 here, not -1, is what marks this rebuild as a user reload.
    offset.longValue = 0L
    retryCount.intValue++
}

/** Leave catch-up and return to the live stream. [because], if given, is
 *  shown as the notice. */
private fun backToLive(
    recovery: Recovery,
    catchUp: MutableState<CatchUpSession?>,
    current: MutableState<LiveChannel>,
    recordingEnded: MutableState<Boolean>,
    dead: MutableState<Boolean>,
    haltedPicture: MutableState<Boolean>,
    loadedNaturally: MutableState<Boolean>,
    slowRetry: MutableState<SlowRetry>,
    offset: MutableLongState,
    notice: MutableState<Notice?>,
    because: Notice? = null,
) {
    // When the user is already live there is nothing to undo, and the notice is left as it is.
    if (catchUp.value == null) return
    YagiLog.i("YagiPlay", "CATCHUP back to live  ${current.value.title}")
    // The session is cleared first, and every flag that belongs to catch-up playback is reset with
    // it.
    catchUp.value = null
    recordingEnded.value = false
    dead.value = false
    haltedPicture.value = false
    recovery.reset()
    loadedNaturally.value = false
    slowRetry.value = slowRetry.value.off(current.value.title, "back to live")
    offset.longValue = -1L
    // With no reason given, this sets the notice to null, so any earlier notice is cleared.
    notice.value = because
}

/** Catch-up playback reached its end: go back to live, ask for a further
 *  stretch, or mark the recording as ended. */
private fun catchUpEnded(
    player: ExoPlayer,
    recovery: Recovery,
    catchUp: MutableState<CatchUpSession?>,
    current: MutableState<LiveChannel>,
    recordingEnded: MutableState<Boolean>,
    dead: MutableState<Boolean>,
    haltedPicture: MutableState<Boolean>,
    loadedNaturally: MutableState<Boolean>,
    slowRetry: MutableState<SlowRetry>,
    offset: MutableLongState,
    notice: MutableState<Notice?>,
    session: CatchUpSession,
) {
    // The end is judged from the player position and both clocks, the same inputs reconnect uses.
    when (
        val end =
            session.cursor.onEnded(
                player.currentPosition,
                Instant.now(),
                SystemClock.uptimeMillis(),
            )
    ) {
        // The recording itself has run out.
        CatchUpEnd.RecordingEnds -> {
            YagiLog.i("YagiPlay", "CATCHUP END recording ran out  ${current.value.title}")
            recordingEnded.value = true
        }
        // The requested length is used up; carry on from the new cursor.
        is CatchUpEnd.Roll -> {
            YagiLog.i("YagiPlay", "CATCHUP END length used up, asking for more  ${current.value.title}")
            // Each new stretch gets a fresh recovery budget, so failures in the previous stretch
            // don't count against it.
            recovery.reset()
            catchUp.value = session.copy(cursor = end.cursor)
        }
        // Only this branch shows a notice, and it reaches live through backToLive, so the same
        // reset rules apply.
        CatchUpEnd.Live -> backToLive(
            recovery, catchUp, current, recordingEnded, dead, haltedPicture, loadedNaturally,
            slowRetry, offset, notice,
            Notice("You're live", NoticeKind.Success),
        )
    }
}

/** Attaches the screen's player listener for as long as the effect lives. */
private fun DisposableEffectScope.listenerEffect(
    player: ExoPlayer,
    recovery: Recovery,
    current: MutableState<LiveChannel>,
    loadedNaturally: MutableState<Boolean>,
    catchUp: MutableState<CatchUpSession?>,
    recordingEnded: MutableState<Boolean>,
    dead: MutableState<Boolean>,
    haltedPicture: MutableState<Boolean>,
    slowCard: MutableState<SlowCard?>,
    access: CatchUpAccess,
    cardReloads: MutableState<Int>,
    cardShownAt: MutableState<Long>,
    cardReshown: MutableState<Boolean>,
    offset: MutableLongState,
    escalateAttempts: MutableState<Int>,
    watch: RateWatch,
    stream: OneConnection,
    shift: LiveShift,
    focus: MutableState<Long?>,
    slowRetry: MutableState<SlowRetry>,
    loadingForZap: MutableState<Boolean>,
    notice: MutableState<Notice?>,
    once: LowerOnce<LiveChannel>,
    model: LiveTvModel,
    retryCount: MutableIntState,
    bufferingSince: MutableState<Long>,
): DisposableEffectResult {
    // The same listener instance goes to the dispose result, so the listener that was added is the
    // one removed.
    val listener = ChannelPlayerListener(
        recovery, current, loadedNaturally, catchUp, recordingEnded, dead, haltedPicture,
        slowCard, access, player, cardReloads, cardShownAt, cardReshown, offset,
        escalateAttempts, watch, stream, shift, focus, slowRetry, loadingForZap,
        notice, once, model, retryCount, bufferingSince,
    )
    player.addListener(listener)
    return ChannelPlayerOnDispose(player, listener, stream, shift)
}

private fun readFlag102(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag103(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Tunes to [channel]; picking the channel already on only returns to live. */
private fun switchTo(
    model: LiveTvModel,
    current: MutableState<LiveChannel>,
    recovery: Recovery,
    catchUp: MutableState<CatchUpSession?>,
    recordingEnded: MutableState<Boolean>,
    dead: MutableState<Boolean>,
    haltedPicture: MutableState<Boolean>,
    loadedNaturally: MutableState<Boolean>,
    slowRetry: MutableState<SlowRetry>,
    offset: MutableLongState,
    notice: MutableState<Notice?>,
    playing: MutableState<LiveChannel?>,
    channel: LiveChannel,
) {
    // Picking the channel already on does not retune. It only leaves catch-up, and shows no
    // notice.
    if (channel.id == current.value.id) {
        backToLive(
            recovery, catchUp, current, recordingEnded, dead, haltedPicture, loadedNaturally,
            slowRetry, offset, notice,
        )
        return
    }
    current.value = channel
    Zap.switched()
    // Catch-up is tied to the old channel, so it is dropped rather than carried over.
    catchUp.value = null
    recordingEnded.value = false
    // The model picks which copy of the channel to start on.
    val warm = model.startCopy(channel.id)
    // The pair from startCopy is the copy to play and whether its picture starts halted.
    playing.value = warm.first
    haltedPicture.value = warm.second
    dead.value = false
    loadedNaturally.value = false
    offset.longValue = -1L
}

/** Marks the copy being watched as bad and moves to another copy of the
 *  channel, if there is one. */
private fun markBad(
    model: LiveTvModel,
    recovery: Recovery,
    playing: MutableState<LiveChannel?>,
    current: MutableState<LiveChannel>,
    notice: MutableState<Notice?>,
    dead: MutableState<Boolean>,
    loadedNaturally: MutableState<Boolean>,
    slowRetry: MutableState<SlowRetry>,
    offset: MutableLongState,
) {
    val watching = playingChannel(playing, current)
    YagiLog.i("YagiPlay", "MARKED BAD  ${current.value.title} (${watching.id})")
    // A null replacement means there is no other copy. In that case only the notice changes and
    // the playback state stays as it is.
    val replacement = model.markBad(current.value.id, watching.id)
    if (replacement == null) {
        // No other copy of the channel to move to.
        notice.value = Notice("Marked as bad  ·  no other copy of this channel")
        return
    }
    // When the replacement is the channel itself, no override is kept, which matches the rule in
    // reload.
    playing.value = replacement.takeIf { it.id != current.value.id }
    dead.value = false
    recovery.reset()
    loadedNaturally.value = false
    slowRetry.value = slowRetry.value.off(current.value.title, "marked bad")
    offset.longValue = -1L
    notice.value = Notice("Marked as bad  ·  trying another copy")
}

private fun readPeek(state: MutableState<Peek>): Peek = state.value

/** Index of [current] in [list], or -1 when it isn't there. */
private fun currentIndex(list: List<LiveChannel>, current: MutableState<LiveChannel>): Int {
    val id = current.value.id
    // The match is by id, not by equality, so a changed copy of the same channel is still found.
    return list.indexOfFirst { it.id == id }
}

/** Applies one peek step, switching channel when the step asks for it. */
private fun applyPeek(
    peekState: MutableState<Peek>,
    list: List<LiveChannel>,
    model: LiveTvModel,
    current: MutableState<LiveChannel>,
    recovery: Recovery,
    catchUp: MutableState<CatchUpSession?>,
    recordingEnded: MutableState<Boolean>,
    dead: MutableState<Boolean>,
    haltedPicture: MutableState<Boolean>,
    loadedNaturally: MutableState<Boolean>,
    slowRetry: MutableState<SlowRetry>,
    offset: MutableLongState,
    notice: MutableState<Notice?>,
    playing: MutableState<LiveChannel?>,
    step: PeekStep,
    pressedAt: Long = SystemClock.uptimeMillis(),
) {
    peekState.value = step.peek
    // A step with no target only moves the peek state.
    val target = step.switchTo ?: return
    // An index outside the list switches nothing.
    val channel = list.getOrNull(target) ?: return
    switchTo(
        model, current, recovery, catchUp, recordingEnded, dead, haltedPicture, loadedNaturally,
        slowRetry, offset, notice, playing, channel,
    )
    // Timed from the press, not from when the switch landed.
    Zap.switched(pressedAt)
    HomeMemory.note(UseEvent.PEEK_USED)
}

private fun readLong120(state: MutableState<Long?>): Long? = state.value
private fun readZone124(state: MutableState<ZoneId>): ZoneId = state.value
private fun readZoneState127(state: MutableState<ZoneState>): ZoneState = state.value

fun readFlag130(state: MutableState<Boolean>): Boolean = state.value
fun setFlag131(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** The first listed programme for the current channel, or else for [channel]. */
private fun showNowFor(map: SnapshotStateMap<Long, List<Programme>>, channel: LiveChannel?, current: MutableState<LiveChannel>): Programme? {
    // The current channel's listings win. The channel passed in is only used when the current one
    // has none.
    return map[current.value.id]?.firstOrNull() ?: channel?.let { map[it.id]?.firstOrNull() }
}

private fun logRestartCheck(
    model: LiveTvModel,
    channel: LiveChannel?, start: Programme?, check: RestartCheck,
    current: MutableState<LiveChannel>, zoneState: MutableState<ZoneState>, zone: MutableState<ZoneId>,
) {
    // When the model has no entry for the channel, its title is logged instead.
    val source = model.entryOf(current.value.id)?.name ?: current.value.title
    YagiLog.i("YagiPlay", CatchUp.restartLogLine(source, channel, readZoneState127(zoneState), readZone124(zone), start, check))
}
