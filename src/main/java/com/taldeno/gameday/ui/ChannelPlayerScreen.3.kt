/*
 * Top-level helpers for the channel player screen that turn remote keys, phone hop requests and
 * playback stalls into changes of shared Compose state. Each helper takes the same MutableState
 * holders (channel, paused, busy, stalled, slow retry, catch-up, info panel, peek) that the screen
 * owns and passes down, so every change lands in one place the UI recomposes from. Key handlers
 * decide what a press means from what is showing now, then call tuning, hopper or recovery
 * routines that do the work. Stall handling tries its checks in a fixed order and stops at the
 * first one that deals with the stall.
 */
package com.taldeno.gameday.ui

import android.content.SharedPreferences
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.tv.material3.Text
import com.taldeno.gameday.Favorites
import com.taldeno.gameday.LiveTvModel
import com.taldeno.gameday.catchup.CatchUpSession
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.home.HomeMemory
import com.taldeno.gameday.home.UseEvent
import com.taldeno.gameday.hopper.HopperItem
import com.taldeno.gameday.hopper.Nudge
import com.taldeno.gameday.remote.HopAnswer
import com.taldeno.gameday.timeshift.LiveShift
import com.taldeno.gameday.timeshift.PlayPauseKey

/** Answers a hop request from the phone by looking the key up in the hopper's items. */
private fun phoneHop(
    hopper: State<HopperHost>,
    remote: HopperRemote,
    holder: NudgeHolder,
    channel: MutableState<LiveChannel>,
    peek: MutableState<Peek?>,
    infoShown: MutableState<Boolean>,
    notice: MutableState<Notice>,
    model: LiveTvModel,
    recovery: Recovery,
    catchUp: MutableState<CatchUpSession?>,
    paused: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    stalled: MutableState<Boolean>,
    slow: MutableState<SlowRetry>,
    timeMs: MutableLongState,
    pendingChannel: MutableState<LiveChannel>,
    key: String,
): HopAnswer {
    // The first item with a matching key wins if the hopper holds duplicates.
    val item = hopper.value.items.firstOrNull { it.key == key }
    if (item != null) {
        val answer = phoneItem(
            remote, holder, channel, peek, infoShown, notice, hopper, model,
            recovery, catchUp, paused, busy, stalled, slow, timeMs, pendingChannel, item,
        )
        // A null from phoneItem falls through, so the phone gets the same refusal as for a key
        // that is no longer listed.
        if (answer != null) return answer
    }
    return HopAnswer.no("That's not in Channel Hopper any more")
}

/**
 * Starts playing a hopper item picked from a nudge by passing it straight to hopTo with the
 * screen's shared state.
 */
private fun hopFromNudge(
    peek: MutableState<Peek?>,
    channel: MutableState<LiveChannel>,
    hopper: State<HopperHost>,
    model: LiveTvModel,
    recovery: Recovery,
    infoShown: MutableState<Boolean>,
    notice: MutableState<Notice>,
    catchUp: MutableState<CatchUpSession?>,
    paused: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    stalled: MutableState<Boolean>,
    timeMs: MutableLongState,
    pendingChannel: MutableState<LiveChannel>,
    item: HopperItem,
    @Suppress("UNUSED_PARAMETER") nudge: Nudge,
) {
    hopTo(
        peek, channel, hopper, model, recovery, infoShown, notice, catchUp, paused,
        busy, stalled, timeMs, pendingChannel, item,
    )
}

/**
 * Play / Pause does what PlayPauseKey decided: toggle pause, open the hopper
 * on the nudge still shown (if it wasn't hopped to), or close the hopper.
 */
fun playPause(
    holder: NudgeHolder,
    remote: HopperRemote,
    shift: LiveShift,
    player: ExoPlayer,
    connection: OneConnection,
    preferences: SharedPreferences,
    timeMs: MutableLongState,
    catchUp: MutableState<CatchUpSession?>,
    paused: MutableState<Boolean>,
    infoShown: MutableState<Boolean>,
    recovery: Recovery,
    channel: MutableState<LiveChannel>,
    busy: MutableState<Boolean>,
    stalled: MutableState<Boolean>,
    slow: MutableState<SlowRetry>,
    retryAt: MutableLongState,
    retryCount: MutableIntState,
    peek: MutableState<Peek?>,
    hopper: State<HopperHost>,
    action: PlayPauseKey.Action,
) = when (action) {
    // PlayPauseKey has already chosen the action, so each branch only carries it out.
    PlayPauseKey.Action.TOGGLE_PAUSE -> {
        togglePause(
            shift, player, connection, preferences, timeMs, catchUp, paused, infoShown,
            recovery, channel, busy, stalled, slow, retryAt, retryCount,
        )
    }
    PlayPauseKey.Action.OPEN_HOPPER -> {
        // Read before clear(), which would drop the shown nudge. A nudge that was already hopped
        // to is not handed on, so the hopper opens without a preselected key.
        val live = holder.shown?.takeUnless { holder.hopped }
        holder.clear()
        // live?.key is null when no fresh nudge was showing.
        openHopper(remote, peek, hopper, channel, live?.key)
    }
    PlayPauseKey.Action.CLOSE_HOPPER -> remote.close()
    PlayPauseKey.Action.NONE -> {}
}

/** Opens the quick hopper, dropping any peek, unless the hopper is already open. */
fun openQuick(remote: HopperRemote, peek: MutableState<Peek?>) {
    // Leaves an open hopper and any peek exactly as they are.
    if (remote.open) return
    // The peek is cleared first so it is not left drawn over the quick hopper.
    peek.value = null
    remote.openQuick()
}

/** Tunes to the favourite whose number was typed, then clears the typed digits. */
fun jumpToTyped(
    channels: List<LiveChannel>,
    typed: MutableState<String>,
    model: LiveTvModel,
    channel: MutableState<LiveChannel>,
    recovery: Recovery,
    catchUp: MutableState<CatchUpSession?>,
    paused: MutableState<Boolean>,
    infoShown: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    stalled: MutableState<Boolean>,
    slow: MutableState<SlowRetry>,
    timeMs: MutableLongState,
    notice: MutableState<Notice>,
    pendingChannel: MutableState<LiveChannel>,
) {
    // The typed digits are cleared whether or not they match, so the next digit starts a new
    // number.
    val index = Favorites.indexOf(typed.value, channels.size)
    typed.value = ""
    if (index != null) {
        // getOrNull guards against an index past the end of the list, which leaves the channel
        // unchanged.
        val target = channels.getOrNull(index)
        if (target != null) {
            switchTo(
                model, channel, recovery, catchUp, paused, infoShown, busy, stalled, slow,
                timeMs, notice, pendingChannel, target,
            )
            // Recorded only after a tune actually happened.
            HomeMemory.note(UseEvent.TUNED_BY_NUMBER)
        }
    }
}

/**
 * Handles a playback stall by trying handlers in a fixed order. stuckTooSlow runs first, then
 * stuckSilent. If neither claims the stall, one of three fallbacks runs: a failed slow retry while
 * a slow retry is active, buffering when stallToBuffer allows it for the current time-shift and
 * catch-up state, or otherwise full recovery.
 */
private fun handleStall(
    shift: LiveShift,
    watch: RateWatch,
    slow: MutableState<SlowRetry>,
    once: LowerOnce,
    catchUp: MutableState<CatchUpSession?>,
    model: LiveTvModel,
    channel: MutableState<LiveChannel>,
    paused: MutableState<Boolean>,
    recovery: Recovery,
    busy: MutableState<Boolean>,
    timeMs: MutableLongState,
    stalled: MutableState<Boolean>,
    retryFlag: MutableState<Boolean>,
    player: ExoPlayer,
    connection: OneConnection,
    lastStall: MutableState<Stall?>,
    retryCount: MutableIntState,
    failCount: MutableIntState,
    stall: Stall,
) {
    // && short-circuits, so stuckSilent runs only when stuckTooSlow returned false, and the
    // fallbacks run only when both returned false.
    if (!stuckTooSlow(
            shift, watch, slow, once, catchUp, model, channel, paused, recovery, busy,
            timeMs, stalled, retryFlag, player, connection, lastStall, stall,
        ) &&
        !stuckSilent(
            shift, watch, slow, paused, channel, recovery, busy, timeMs, player,
            connection, lastStall, stall,
        )
    ) {
        // An active slow retry takes priority, so a stall during one counts as that retry failing
        // instead of starting another recovery.
        if (slow.value.active) {
            retryFailed(player, connection, shift, slow, channel, stall.label)
        } else if (stallToBuffer(stall, shift.active, catchUp.value != null)) {
            bufferStalled(
                shift, channel, recovery, slow, player, connection, busy, model, catchUp,
                paused, timeMs, retryCount, failCount, stall,
            )
        } else {
            recover(
                recovery, model, slow, player, connection, shift, channel, busy, catchUp,
                paused, timeMs, retryCount, stall,
            )
        }
    }
}

/**
 * Marks a stall as recovered. It stamps the slow-retry state with the current uptime and channel
 * title, counts one more retry, hides the slow card and resets the rate watch's patience, so the
 * next stall is judged from scratch.
 */
private fun onRecovered(
    watch: RateWatch,
    slow: MutableState<SlowRetry>,
    channel: MutableState<LiveChannel>,
    retryCount: MutableIntState,
    slowCard: MutableState<SlowCard?>,
) {
    slow.value = slow.value.recovered(SystemClock.uptimeMillis(), channel.value.title)
    retryCount.intValue = retryCount.intValue + 1
    slowCard.value = null
    watch.patience.reset()
}

/**
 * Ends the probation after a recovery with the current uptime and channel title, and resets the
 * recovery state so later stalls start fresh.
 */
private fun onProbationOver(
    recovery: Recovery,
    slow: MutableState<SlowRetry>,
    channel: MutableState<LiveChannel>,
) {
    slow.value = slow.value.probationOver(SystemClock.uptimeMillis(), channel.value.title)
    recovery.reset()
}

private fun hideAndMarkBad(
    infoShown: MutableState<Boolean>,
    model: LiveTvModel,
    recovery: Recovery,
    channel: MutableState<LiveChannel>,
    paused: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    stalled: MutableState<Boolean>,
    slow: MutableState<SlowRetry>,
    catchUp: MutableState<CatchUpSession?>,
    timeMs: MutableLongState,
) {
    // The info panel is hidden before markBad changes the channel state it would show.
    infoShown.value = false
    markBad(model, recovery, channel, paused, busy, stalled, slow, catchUp, timeMs)
}

/** Leaves catch-up if it is playing, otherwise jumps the time shift back to live. */
private fun goLive(
    shift: LiveShift,
    catchUp: MutableState<CatchUpSession?>,
    recovery: Recovery,
    channel: MutableState<LiveChannel>,
    paused: MutableState<Boolean>,
    infoShown: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    stalled: MutableState<Boolean>,
    slow: MutableState<SlowRetry>,
    timeMs: MutableLongState,
    notice: MutableState<Notice>,
) {
    // Catch-up playback is left through backToLive. Only plain live playback uses the time shift's
    // own goLive.
    if (catchUp.value != null) {
        backToLive(recovery, catchUp, channel, paused, infoShown, busy, stalled, slow, timeMs, notice)
    } else {
        // Hides the info panel before jumping to the live edge.
        infoShown.value = false
        shift.goLive()
    }
}

/** Back closes the innermost thing showing, then hops back, and only then leaves. */
private fun handleBack(
    remote: HopperRemote,
    previous: HopperItem?,
    onExit: () -> Unit,
    peek: MutableState<Peek?>,
    infoShown: MutableState<Boolean>,
    hopper: State<HopperHost>,
    channel: MutableState<LiveChannel>,
    notice: MutableState<Notice>,
    model: LiveTvModel,
    recovery: Recovery,
    catchUp: MutableState<CatchUpSession?>,
    paused: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    stalled: MutableState<Boolean>,
    slow: MutableState<SlowRetry>,
    timeMs: MutableLongState,
    pendingChannel: MutableState<LiveChannel>,
) {
    // Each press undoes only one layer, in this order: peek, quick hopper, full hopper, info
    // panel, hop back to the previous item, then exit.
    if (peek.value != null) {
        peek.value = null
    } else if (remote.quick != null) {
        remote.quick = null
    } else if (remote.open) {
        remote.close()
    } else if (infoShown.value) {
        infoShown.value = false
    } else if (previous != null) {
        hopBack(
            hopper, channel, notice, model, recovery, catchUp, paused, infoShown, busy,
            stalled, slow, timeMs, pendingChannel,
        )
    } else {
        onExit()
    }
}

/** Left/right step by [step]; rewind and fast-forward jump five minutes. */
fun catchUpStep(key: Key, step: Long): Long = when (key) {
    // Left and right return the caller's step with its sign. For example, a step of 10_000 gives
    // -10_000 for Left. Keys not listed return 0, meaning no move.
    Key.DirectionLeft -> -step
    Key.DirectionRight -> step
    // 300_000 ms is five minutes.
    Key.MediaRewind -> -300_000L
    Key.MediaFastForward -> 300_000L
    else -> 0L
}

/** The HTTP status code found anywhere in the error's cause chain, if any. */
fun httpCodeOf(error: PlaybackException): Int? {
    // Walks the cause chain from the error itself and returns the code of the first
    // InvalidResponseCodeException found. It returns null once the chain runs out.
    var cause: Throwable? = error
    while (cause != null) {
        if (cause is HttpDataSource.InvalidResponseCodeException) return cause.responseCode
        cause = cause.cause
    }
    return null
}

/**
 * Number-entry panel, aligned to the right. It shows the typed digits large and, below them, the
 * matching favourite's title or a dimmed reason why there is no match.
 */
@Composable
private fun NumberEntry(typed: String, match: LiveChannel?, noFavourites: Boolean, modifier: Modifier) {
    Column(
        modifier = modifier
            .padding(32.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Palette.panel)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.End,
    ) {
        Text(
            text = typed,
            color = Palette.accent,
            fontSize = 40.sp,
            fontWeight = FontWeight.Bold,
        )
        // With no match, an empty favourites list shows "No favourites yet". Otherwise the digits
        // are named, so typing 7 shows "No favourite 7". A long title is cut with an ellipsis at
        // 260 dp.
        Text(
            text = match?.title ?: if (noFavourites) "No favourites yet" else "No favourite $typed",
            color = if (match != null) Palette.text else Palette.dim,
            fontSize = 14.sp,
            textAlign = TextAlign.End,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.width(260.dp),
        )
    }
}

/** The digit for a number or numpad key, or null for any other key. */
fun digitOf(keyCode: Int): Int? = when (keyCode) {
    in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> keyCode - KeyEvent.KEYCODE_0
    in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> keyCode - KeyEvent.KEYCODE_NUMPAD_0
    else -> null
}
