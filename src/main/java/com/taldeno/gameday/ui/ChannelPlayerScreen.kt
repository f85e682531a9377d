package com.taldeno.gameday.ui

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.taldeno.gameday.data.isConnectionLimit
import com.taldeno.gameday.timeshift.hasPill
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.taldeno.gameday.Favorites
import com.taldeno.gameday.LiveTvModel
import com.taldeno.gameday.Pro
import com.taldeno.gameday.catchup.CatchUp
import com.taldeno.gameday.catchup.CatchUpAccess
import com.taldeno.gameday.catchup.CatchUpSession
import com.taldeno.gameday.catchup.CursorMove
import com.taldeno.gameday.catchup.RestartOption
import com.taldeno.gameday.catchup.TimeshiftRedirects
import com.taldeno.gameday.catchup.ZoneState
import com.taldeno.gameday.data.Creds
import com.taldeno.gameday.data.Http
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.Playback
import com.taldeno.gameday.data.Programme
import com.taldeno.gameday.data.StreamForm
import com.taldeno.gameday.data.StreamUrls
import com.taldeno.gameday.data.XtreamUrls
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.hopper.HoldKey
import com.taldeno.gameday.hopper.HopperItems
import com.taldeno.gameday.hopper.Watching
import com.taldeno.gameday.lineup.TvSource
import com.taldeno.gameday.profiles.Profiles
import com.taldeno.gameday.remote.NowPlaying
import com.taldeno.gameday.timeshift.DimOverFrame
import com.taldeno.gameday.timeshift.LiveShift
import com.taldeno.gameday.timeshift.LiveShiftChip
import com.taldeno.gameday.timeshift.LiveShiftPill
import com.taldeno.gameday.timeshift.PausePolicy
import com.taldeno.gameday.timeshift.PlayPauseKey
import com.taldeno.gameday.timeshift.ShiftPolicy
import com.taldeno.gameday.timeshift.ShiftPrefs
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.taldeno.gameday.catchup.TimeshiftCursor
import com.taldeno.gameday.home.HomeMemory
import com.taldeno.gameday.home.UseEvent
import com.taldeno.gameday.hopper.HopperItem
import com.taldeno.gameday.hopper.Slot
import com.taldeno.gameday.hopper.SlotKind
import com.taldeno.gameday.remote.HopAnswer
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.taldeno.gameday.catchup.CatchUpEnd
import com.taldeno.gameday.catchup.RestartCheck
import androidx.compose.ui.input.key.KeyEvent
import com.taldeno.gameday.hopper.HopperNav
import com.taldeno.gameday.hopper.KeyMenu
import com.taldeno.gameday.hopper.SlotAction
import com.taldeno.gameday.timeshift.LocalCursor
import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.media3.datasource.HttpDataSource
import androidx.tv.material3.Text
import com.taldeno.gameday.hopper.Nudge
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SkipNext
import androidx.tv.material3.Icon
import androidx.tv.material3.ListItem
import com.taldeno.gameday.catchup.RestartItem
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

/**
 * Wait before the hopper opens by itself when the screen is asked to open it first; that open is
 * made with note = false, so it is not counted as a use event.
 */
private const val HOPPER_FIRST_MS = 1_200L

// Preference key marking that the pause Pro line has been shown.
const val PRO_LINE_SHOWN = "pause_pro_line_shown"

/**
 * Entry point of the player. The starting channel is list[index] with index clamped into the list,
 * so the list is expected to be non-empty (coerceIn needs lastIndex ≥ 0). Without catchUpAccess
 * there is no archive copy, time zone or restart; startRestart with an access holds the first live
 * load back until the restart has been tried.
 */
@Composable
fun ChannelPlayerScreen(
    list: List<LiveChannel>,
    index: Int,
    model: LiveTvModel,
    creds: Creds,
    catchUpAccess: CatchUpAccess? = null,
    urls: StreamUrls = XtreamUrls(creds),
    startRestart: RestartOption? = null,
    onExit: () -> Unit,
    hopper: HopperHost = remember { HopperHost() },
    openHopperFirst: Boolean = false,
) {
    val context = LocalContext.current
    // Model state drives favourites, the lineup and recents further down; collecting it here
    // recomposes the screen when they change.
    val state by model.state.collectAsState()

    // The channel the user chose. Titles, the guide, hopper keys and logs use it; the stream
    // actually loaded may be another copy (see playing()). Example: index 9 on a five-item list
    // starts on the last channel.
    var current by remember { mutableStateOf(list[index.coerceIn(0, list.lastIndex)]) }
    // Computed once. The first half is a copy to play instead of the channel (null means the
    // channel itself), the second whether to ask for HLS.
    val copy = remember { model.startCopy(current.id) }
    var backup by remember { mutableStateOf(copy.first) }
    var hls by remember { mutableStateOf(copy.second) }

    // What is actually streamed: the override copy in backup when set, otherwise the chosen
    // channel. Its id is a key of the load effect, so changing backup reloads.
    fun playing(): LiveChannel = backup ?: current

    // Only ever incremented; its value matters just as a key of the load effect, the played-well
    // effect and the watchdogs, so each increment rebuilds the stream.
    var retry by remember { mutableIntStateOf(0) }
    // Set false on the first real playback and not set back to true anywhere here, so the
    // connecting cards show only before the first playback on this screen.
    var connecting by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // The provider's answer shown inside the failure card when the verdict is not a server-wide
    // outage.
    var failedAnswer by remember { mutableStateOf<ProviderAnswer?>(null) }
    var connectionBusy by remember { mutableStateOf(false) }
    // Non-null when ProviderTrouble judged the answer to be the server's; it shows the
    // provider-down card instead of the channel error.
    var providerDown by remember { mutableStateOf<ProviderAnswer?>(null) }
    // When set, the stream has been hung up and the card explains why; an OK tap or Menu reloads,
    // and onRecovered clears it.
    var slowCard by remember { mutableStateOf<SlowCard?>(null) }
    // Tracks a channel's lower-quality copy: candidate() offers it, play() records the copy it
    // replaced, played says a fallback happened, and reset() runs on each channel change.
    val lower = remember { LowerOnce<LiveChannel>() }
    var panel by remember { mutableStateOf(false) }
    // Back-off budget for reconnects: next() gives a wait in ms or null once spent, ready() and
    // reset() refill it, manual() notes a user reload.
    val recovery = remember { Recovery() }
    // Shows the reconnecting pill and hides notices; the recovery and reload paths set it, and
    // playback or the shift's ready callback clear it.
    var reconnecting by remember { mutableStateOf(false) }
    // Slow-retry state, replaced as a whole value through off/failed/gaveUp/recovered; slow.active
    // hands failures to the retry runner instead of the normal paths.
    var slow by remember { mutableStateOf(SlowRetry()) }
    // Bumped when a slow try holds so the StallWatchdog, which has this in its keys, starts over.
    var slowRound by remember { mutableIntStateOf(0) }
    // Cleared at the start of every load and set on the first ready or playing event; the silent
    // and dropout checks treat a stream that never played differently.
    var hadPlayed by remember { mutableStateOf(false) }
    // Uptime deadlines in ms for the info bar and the shift pill; a value at or below now hides
    // them, so 0 hides at once.
    var infoUntil by remember { mutableLongStateOf(0L) }
    var pillUntil by remember { mutableLongStateOf(0L) }
    val hints = showRemoteHints()
    // Now/next programmes per channel id. The load effect fills the current channel, the peek
    // fetch fills peeked ones; being a snapshot map, writes recompose the cards that read it.
    val guide = remember { mutableStateMapOf<Long, List<Programme>>() }
    // A transient message; an effect keyed on it clears it five seconds after it is set.
    var notice by remember { mutableStateOf<Notice?>(null) }
    // Non-null while a recording plays. Its request and form are load-effect keys, so replacing
    // the session with another request or form reloads the player.
    var catchUp by remember { mutableStateOf<CatchUpSession?>(null) }
    // Set when the catch-up cursor reports the recording itself has run out; it shows the end card
    // and makes an OK tap go back to live.
    var recordingEnded by remember { mutableStateOf(false) }
    // Starts far below any uptime value, so the first catch-up load computes a negative wait and
    // coerceAtLeast(0) makes it zero; adding 2000 to it stays inside Long range.
    var lastCatchUpLoad by remember { mutableLongStateOf(-4_611_686_018_427_387_904L) }
    // One connection holder shared by the player's data sources and the shift recorder: begin()
    // starts a load, hangUp() drops it, bytesRead feeds the rate watch.
    val connections = remember { OneConnection(Http.dataSource(20_000)) }
    // Built once for the screen. Every media source it creates reads through TimeshiftRedirects
    // over the shared connection holder, and its buffering follows LiveShift's load control.
    val player = remember {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(context).setDataSourceFactory(TimeshiftRedirects(connections))
            )
            .setLoadControl(LiveShift.loadControl())
            .build()
    }
    // The live time-shift recorder bound to the same player; active, paused, rewind and behindNow
    // drive pause handling, seeking and the pill.
    val shift = remember { LiveShift(context, player) }
    // Keyed on the played copy, HLS and whether catch-up runs, so the caption state is rebuilt
    // when any of them changes.
    val captions = rememberLiveCaptions(player, listOf(playing().id, hls, catchUp != null))
    // Set when play/pause stopped the stream outright; resuming from it rejoins live by a full
    // reload.
    var stoppedPause by remember { mutableStateOf(false) }
    // Hold-pause keeps the stream connected and only clears playWhenReady; each load resets it.
    var holdPaused by remember { mutableStateOf(false) }
    var proLine by remember { mutableStateOf(false) }
    // Counts stalls; as a StallWatchdog key it restarts the watchdog after every stall it reports.
    var rebuilds by remember { mutableIntStateOf(0) }
    // Watches throughput for the current stream identity. Bytes come from both the plain
    // connection and the shift recorder, so either load path is measured.
    val rate = rememberRateWatch(
        player,
        listOf(playing().id, hls, retry, catchUp?.request, catchUp?.form),
        { connections.bytesRead + shift.recordedBytes },
        { current.title },
    )
    // -1 means load without waiting; any value ≥ 0 is a wait in ms the load effect sleeps before
    // loading, then resets to -1.
    var reconnectAfter by remember { mutableLongStateOf(-1L) }

    // Local functions run from listeners and long-lived effects; reading host through updated
    // state gives them the latest hopper rather than the first one.
    val host by rememberUpdatedState(hopper)

    // Reset when the list changes, because a peek holds an index into that list.
    var peek by remember(list) { mutableStateOf<Peek?>(null) }

    var zone by remember { mutableStateOf<ZoneId?>(null) }
    var zoneState by remember { mutableStateOf(ZoneState.UNKNOWN) }
    // Set when the user asks for a restart before it is ready; an effect starts the show once the
    // restart item turns ready, and a channel change or closing the panel clears it.
    var restartWanted by remember { mutableStateOf(false) }
    // Preferences holding PRO_LINE_SHOWN, so the pause Pro line survives across sessions.
    val uiPrefs = remember { Profiles.ui(context) }
    // State of the hopper overlays (strip, quick menu, phone card, load-set menu) and of the
    // play/pause and OK hold trackers.
    val hop = remember { HopperRemote() }
    val nudges = remember { NudgeHolder() }
    // Favourite channels in player form, rebuilt only when favourites or the lineup change; typed
    // numbers index into this list.
    val favorites = remember(state.favorites, state.lineup) {
        model.rows(TvSource.Favorites, state).map { it.forPlayer() }
    }
    var typed by remember { mutableStateOf("") }
    var typedAt by remember { mutableLongStateOf(0L) }
    // Remembers a key whose KeyDown was consumed so its KeyUp is eaten too and cannot start a tap
    // or hold elsewhere.
    var swallowUp by remember { mutableStateOf<Key?>(null) }

    // What follows are the screen's steps: each reads and writes the states above.

    /** Index of [current] in [list], or -1 when it isn't there. */
    fun currentIndex(): Int {
        // Used by the peek; -1 reaches ChannelPeek when the current channel came from outside the
        // list.
        val id = current.id
        return list.indexOfFirst { it.id == id }
    }

    fun currentKey(): String {
        // The hopper slot key of the chosen channel; hops and phone requests to this key do
        // nothing.
        return Slot.keyOf(SlotKind.CHANNEL, current.id.toString())
    }

    /** Records [retry] and starts another attempt at the stream. */
    fun startTry(next: SlowRetry) {
        // Used by the slow-retry runner. Only the first try of a round reconciles the catch-up
        // cursor with the player's position; later tries keep the cursor reconciled then.
        slow = next
        if (next.tries == 1) {
            catchUp?.let { s ->
                // The player still reports where it got to, so the cursor is
                // reconciled with that position (see TimeshiftCursor.reconnect).
                catchUp = s.copy(cursor = s.cursor.reconnect(player.currentPosition, Instant.now(), SystemClock.uptimeMillis()))
            }
        }
        // An automatic attempt uses reconnectAfter -1 and reconnecting false, unlike a user reload,
        // which sets 0 and true. Keep the two paths apart.
        reconnecting = false
        reconnectAfter = -1L
        // Bumping retry is what actually restarts the load.
        retry++
    }

    /** Starts the pending slow retry right away, if there is one to start. */
    fun tryNow() {
        // A null from slow.tryNow means nothing is pending, and nothing is started.
        val next = slow.tryNow(SystemClock.uptimeMillis(), current.title) ?: return
        startTry(next)
    }

    /** A reload asked for by the user. */
    fun reload() {
        // The retry copy is only asked for while the slow card is showing. Otherwise the current
        // override in backup is kept.
        if (slowCard != null) {
            // A fresh copy from lower.retry() replaces the override; null leaves backup as it was.
            lower.retry()?.let { fresh ->
                // A retried copy that is the channel itself needs no override.
                backup = if (fresh.id == current.id) null else fresh
            }
        }
        // Marks the reload as the user's and clears the rate watch's patience, so the new attempt
        // is judged afresh.
        recovery.manual(current.title)
        rate.patience.reset()
        // Keep the catch-up position across the rebuild.
        catchUp?.let { s ->
            catchUp = s.copy(cursor = s.cursor.reconnect(player.currentPosition, Instant.now(), SystemClock.uptimeMillis()))
        }
        reconnecting = true
        // A user reload ends any slow-retry round.
        slow = slow.off(current.title, "reload")
        // reconnectAfter 0 here, not -1, is what marks this rebuild as a user reload.
        reconnectAfter = 0L
        retry++
    }

    /** Leave catch-up and return to the live stream. [because], if given, is
     *  shown as the notice. */
    fun backToLive(because: Notice? = null) {
        // Only acts while replaying; called on live playback it changes nothing, which switchTo
        // relies on when the same channel is picked.
        if (catchUp == null) return
        YagiLog.i("YagiPlay", "CATCHUP back to live  ${current.title}")
        // Clearing the session changes the load keys, so the load effect brings back the live
        // stream.
        catchUp = null
        recordingEnded = false
        failed = false
        holdPaused = false
        recovery.reset()
        reconnecting = false
        slow = slow.off(current.title, "back to live")
        reconnectAfter = -1L
        notice = because
    }

    /** Catch-up playback reached its end: go back to live, ask for a further
     *  stretch, or mark the recording as ended. */
    fun catchUpEnded(session: CatchUpSession) {
        // onEnded decides from the player position and the clocks whether the recording ran out,
        // whether to roll on to a further stretch, or whether the cursor has caught up with live.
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
                YagiLog.i("YagiPlay", "CATCHUP END recording ran out  ${current.title}")
                recordingEnded = true
            }
            // The requested length is used up; carry on from the new cursor.
            is CatchUpEnd.Roll -> {
                YagiLog.i("YagiPlay", "CATCHUP END length used up, asking for more  ${current.title}")
                // The roll is a planned reload, not a failure, so the back-off budget starts
                // fresh.
                recovery.reset()
                catchUp = session.copy(cursor = end.cursor)
            }
            CatchUpEnd.Live -> backToLive(
                Notice("You're live", NoticeKind.Success),
            )
        }
    }

    /** Tunes to [channel]; picking the channel already on only returns to live. */
    fun switchTo(channel: LiveChannel) {
        // Picking the channel already tuned only leaves catch-up; there is no reload.
        if (channel.id == current.id) {
            backToLive()
            return
        }
        // Changing current changes playing().id and the channel-keyed effects, which reload the
        // stream, reset recovery and slow state, and restart the watched timer.
        current = channel
        Zap.switched()
        catchUp = null
        recordingEnded = false
        // The model picks which copy of the channel to start on.
        val warm = model.startCopy(channel.id)
        // The pair from startCopy is the copy to play and whether to use HLS.
        backup = warm.first
        hls = warm.second
        failed = false
        reconnecting = false
        reconnectAfter = -1L
    }

    /** Marks the copy being watched as bad and moves to another copy of the
     *  channel, if there is one. */
    fun markBad() {
        // The copy reported is the one streaming, which may be an override rather than the channel
        // itself.
        val watching = playing()
        YagiLog.i("YagiPlay", "MARKED BAD  ${current.title} (${watching.id})")
        // The model returns the next copy to try, or null when the channel has no other.
        val replacement = model.markBad(current.id, watching.id)
        if (replacement == null) {
            // No other copy of the channel to move to.
            notice = Notice("Marked as bad  ·  no other copy of this channel")
            return
        }
        // A replacement equal to the chosen channel needs no override, so backup becomes null and
        // playing() falls back to current.
        backup = replacement.takeIf { it.id != current.id }
        failed = false
        recovery.reset()
        reconnecting = false
        slow = slow.off(current.title, "marked bad")
        reconnectAfter = -1L
        notice = Notice("Marked as bad  ·  trying another copy")
    }

    /** Applies one peek step, switching channel when the step asks for it. */
    fun applyPeek(step: PeekStep, pressedAt: Long = SystemClock.uptimeMillis()) {
        // The peek is stored even when no switch follows, so the card moves with each press.
        peek = step.peek
        // Most steps only move the peek; only a step with switchTo tunes.
        val target = step.switchTo ?: return
        // An index outside the list switches nothing.
        val channel = list.getOrNull(target) ?: return
        switchTo(channel)
        // Timed from the press, not from when the switch landed.
        Zap.switched(pressedAt)
        HomeMemory.note(UseEvent.PEEK_USED)
    }

    /** The first listed programme for the current channel, or else for [channel]. */
    fun showNowFor(channel: LiveChannel?): Programme? {
        // Prefers the chosen channel's guide and falls back to the given copy's; the restart check
        // uses this with the archive copy.
        return guide[current.id]?.firstOrNull() ?: channel?.let { guide[it.id]?.firstOrNull() }
    }

    // Logs the restart check under the model entry's name when it has one, otherwise the channel
    // title.
    fun logRestartCheck(channel: LiveChannel?, start: Programme?, check: RestartCheck) {
        val source = model.entryOf(current.id)?.name ?: current.title
        YagiLog.i("YagiPlay", CatchUp.restartLogLine(source, channel, zoneState, zone, start, check))
    }

    // Does nothing without a known zone or a catch-up access, so callers must settle the zone
    // first; the queued restart and the start-restart effect wait for that.
    fun restartShow(option: RestartOption) {
        val zone = zone ?: return
        val access = catchUpAccess ?: return
        YagiLog.i("YagiPlay", "CATCHUP restart  ${current.title}")
        val streamId = option.streamId
        val title = option.title
        // The show's start and archive days build a cursor that runs from the start of the show up
        // to now.
        val startTs = option.start

        // Play the show from its start, with a cursor running from there up to now.
        catchUp = CatchUpSession(
            streamId,
            zone,
            title,
            startTs,
            TimeshiftCursor.start(option.start, Instant.now(), option.archiveDays, SystemClock.uptimeMillis()),
            access.form(),
        )
        recordingEnded = false
        failed = false
        holdPaused = false
        recovery.reset()
        reconnecting = false
        slow = slow.off(current.title, "restart")
        reconnectAfter = -1L
    }

    /** Moves the catch-up cursor by [deltaMs] and pushes the info bar's deadline five seconds out. */
    fun seekCatchUp(deltaMs: Long) {
        // Only acts while replaying. Presses accumulate in the cursor, and an effect keyed on the
        // last press time commits the move once the presses pause.
        val session = catchUp ?: return
        catchUp = session.copy(cursor = session.cursor.press(deltaMs, player.currentPosition, SystemClock.uptimeMillis()))
        infoUntil = SystemClock.uptimeMillis() + 5000L
    }

    /**
     * What pressing play/pause means right now.
     * [ShiftPolicy.pauseKind] makes the decision from whether a rewindable shift is
     * active and whether a catch-up session is running.
     */
    fun pauseKind(): ShiftPolicy.PauseKind =
        ShiftPolicy.pauseKind(shift.active && shift.rewind, catchUp != null)

    /**
     * What the row is paused with right now, or null when it is not paused.
     * A paused active shift is BUFFER, then a hold-pause is HOLD, then a stop-pause is STOP.
     */
    fun pausedKind(): ShiftPolicy.PauseKind? = when {
        // Order matters: a paused shift counts as BUFFER even if a hold or stop flag is also set.
        shift.active && shift.paused -> ShiftPolicy.PauseKind.BUFFER
        holdPaused -> ShiftPolicy.PauseKind.HOLD
        stoppedPause -> ShiftPolicy.PauseKind.STOP
        else -> null
    }

    /**
     * Come back from a stop-pause: rejoin live.
     *
     * Clears the pause state and bumps [retry] so the stream is tuned again.
     * Called from [togglePause] when a stop-paused row is resumed.
     */
    fun resumeLive() {
        // Resuming a stop-pause reconnects from scratch: retry++ reloads the live stream, and
        // clearing stoppedPause and proLine removes the pause pill.
        YagiLog.i("YagiPlay", "RESUME live after a stop-pause  ${current.title}")
        stoppedPause = false
        proLine = false
        recovery.reset()
        reconnecting = false
        slow = slow.off(current.title, "resume")
        reconnectAfter = -1L
        retry++
    }

    /**
     * Handles a play/pause press.
     *
     *  - BUFFER: pauses or resumes the live shift.
     *  - HOLD: toggles the hold-pause and with it whether the player plays when ready.
     *  - STOP: stops the stream outright, or rejoins live if it was already stopped.
     */
    fun togglePause() {
        // Each press keeps the pill up for five more seconds.
        pillUntil = SystemClock.uptimeMillis() + 5000L
        when (pauseKind()) {
            ShiftPolicy.PauseKind.BUFFER ->
                if (shift.paused) shift.resume() else {
                    shift.pause()
                    HomeMemory.note(UseEvent.LIVE_PAUSED)
                }
            ShiftPolicy.PauseKind.HOLD -> {
                // HOLD leaves the connection up and only stops playWhenReady.
                holdPaused = !holdPaused
                player.playWhenReady = !holdPaused
            }
            ShiftPolicy.PauseKind.STOP ->
                if (stoppedPause) {
                    resumeLive()
                } else {
                    // Stop the stream and hang up the connection rather than just pausing the decoder.
                    HomeMemory.note(UseEvent.LIVE_PAUSED)
                    YagiLog.i("YagiPlay", "PAUSE stops the stream (no buffer)  ${current.title}")
                    // Player, connection and recorder all stop; nothing is read until resumeLive
                    // bumps retry.
                    player.stop()
                    connections.hangUp()
                    shift.stop()
                    stoppedPause = true
                    reconnecting = false
                    slow = slow.off(current.title, "paused")
                    // Whether the Pro line shows depends on ShiftPolicy, the Pro launch and unlock
                    // state, and whether it was shown before.
                    val shown = uiPrefs.getBoolean(PRO_LINE_SHOWN, false)
                    proLine =
                        ShiftPolicy.proLine(
                            ShiftPolicy.PauseKind.STOP,
                            Pro.launched,
                            Pro.isUnlockedNow(),
                            shown,
                        )
                    // The pro line is shown only once.
                    if (proLine) {
                        uiPrefs.edit().putBoolean(PRO_LINE_SHOWN, true).apply()
                    }
                }
        }
    }

    /**
     * Hop to [item]. Channels are switched to on this screen; any other slot is
     * handed to the hopper host. [back] reports the hop as a hop back.
     */
    fun hopTo(item: HopperItem, back: Boolean = false) {
        // Hopping to the slot already on screen does nothing, not even a recorded hop.
        if (item.key == currentKey()) return
        val game = item.game
        // A game slot needs at least one stream; otherwise the user is told and nothing is
        // recorded.
        if (item.slot.kind == SlotKind.GAME && (game == null || game.streams.isEmpty())) {
            notice = Notice("No stream for ${item.slot.title} yet")
            return
        }
        (if (back) host.hoppedBack else host.hopped)(HopperItems.slotOf(current), item.slot)
        // Channel slots stay on this screen through switchTo; every other kind is left to the
        // host.
        if (item.slot.kind == SlotKind.CHANNEL) {
            item.channel?.let { channel ->
                switchTo(channel)
            }
        } else {
            host.hopTo(item)
        }
    }

    /**
     * Hop back to the slot the hopper host hands back, or tell the user when that
     * slot can no longer be resolved.
     */
    fun hopBack() {
        // hopBack yields the slot to return to, or null when there is none; resolve finds what
        // that slot points at now.
        val slot = host.hopBack() ?: return
        val main = host.resolve(slot)
        if (main == null) {
            notice = Notice("${slot.title} isn't on any more")
            return
        }
        // back = true makes hopTo record the move through hoppedBack.
        hopTo(main, back = true)
    }

    // Matches the callback shape HopperNudges expects; which nudge led to the hop does not change
    // the hop.
    fun hopFromNudge(item: HopperItem, @Suppress("UNUSED_PARAMETER") nudge: Nudge) {
        hopTo(item)
    }

    /**
     * Open the hopper on [hop] with every item's key, highlighting the key
     * [hopperStart] picks for [startKey]. [note] records the open as a use event.
     */
    fun openHopper(startKey: String? = null, note: Boolean = true) {
        // The peek card and the hopper strip are not shown together.
        peek = null
        if (note) {
            HomeMemory.note(UseEvent.HOPPER_OPENED)
        }
        // The strip opens on every item's key, with hopperStart choosing the starting item from
        // the current key and the requested one.
        hop.open(
            host.items.map { it.key },
            hopperStart(host.items, currentKey(), startKey),
        )
    }

    /** Answers a hop request from the phone: refuses it, or closes the hopper and hops. */
    fun phoneItem(item: HopperItem): HopAnswer {
        // A request for what is already playing is answered OK without doing anything.
        if (item.key == currentKey()) return HopAnswer.OK
        // HopAnswer.refusal returns an answer for items that cannot be hopped to; it is sent back
        // as is.
        HopAnswer.refusal(item)?.let { return it }

        // Close the hopper and clear the overlays before hopping.
        hop.closeAll()
        peek = null
        failed = false
        nudges.clear()
        hopTo(item)
        return HopAnswer.OK
    }

    /** Answers a hop request from the phone by looking the key up in the hopper's items. */
    fun phoneHop(key: String): HopAnswer {
        // Keys are matched against the host's current items; a key no longer listed gets the
        // refusal below.
        val item = host.items.firstOrNull { it.key == key }
        if (item != null) {
            val answer = phoneItem(item)
            if (answer != null) return answer
        }
        return HopAnswer.no("That's not in Channel Hopper any more")
    }

    /**
     * Play / Pause does what PlayPauseKey decided: toggle pause, open the hopper
     * on the nudge still shown (if it wasn't hopped to), or close the hopper.
     */
    fun playPause(action: PlayPauseKey.Action) = when (action) {
        // The action comes from the play/pause hold tracker, so one key can pause, open the hopper
        // or close it.
        PlayPauseKey.Action.TOGGLE_PAUSE -> {
            togglePause()
        }
        PlayPauseKey.Action.OPEN_HOPPER -> {
            // A nudge already used to hop is not offered again; the hopper opens on the default
            // item instead.
            val live = nudges.shown?.takeUnless { nudges.hopped }
            nudges.clear()
            openHopper(live?.key)
        }
        PlayPauseKey.Action.CLOSE_HOPPER -> hop.close()
        PlayPauseKey.Action.NONE -> {}
    }

    /** Opens the quick hopper, dropping any peek, unless the hopper is already open. */
    fun openQuick() {
        // The quick menu opens only while the hopper strip is closed.
        if (hop.open) return
        peek = null
        hop.openQuick()
    }

    /** Tunes to the favourite whose number was typed, then clears the typed digits. */
    fun jumpToTyped() {
        // The typed digits are cleared before tuning, so a number with no favourite simply clears
        // the entry.
        val index = Favorites.indexOf(typed, favorites.size)
        typed = ""
        if (index != null) {
            val target = favorites.getOrNull(index)
            if (target != null) {
                switchTo(target)
                HomeMemory.note(UseEvent.TUNED_BY_NUMBER)
            }
        }
    }

    /** Stops the player, the connection and the recorder. */
    fun hangUpAll() {
        // Player first, then the connection, then the recorder, so the player stops reading before
        // its connection drops.
        player.stop()
        connections.hangUp()
        shift.stop()
    }

    /** A slow-retry attempt failed: hang up and wait for the next one. */
    fun retryFailed(label: String) {
        // The next slow try is scheduled from now.
        hangUpAll()
        slow = slow.failed(SystemClock.uptimeMillis(), current.title, label)
    }

    /**
     * Reconnects after the recovery's back-off. False once the budget is spent: with [giveUp]
     * the stream is then hung up and left to the slow retry.
     */
    fun recover(stall: Stall, giveUp: Boolean = true): Boolean {
        // Example: while budget remains, next() returns a wait such as 2000, the cursor is
        // reconciled and the load sleeps 2000 ms before reconnecting. Once spent, giveUp hands the
        // stream to the slow retry; the connection-limit path passes false so it can show the busy
        // card instead.
        val wait = recovery.next(stall, current.title)
        if (wait == null) {
            if (giveUp) {
                hangUpAll()
                slow = slow.gaveUp(SystemClock.uptimeMillis(), current.title)
            }
            return false
        }
        // The player still knows its position, so a replay keeps its place across the rebuild.
        catchUp?.let { s ->
            catchUp = s.copy(cursor = s.cursor.reconnect(player.currentPosition, Instant.now(), SystemClock.uptimeMillis()))
        }
        reconnecting = true
        // The load effect sleeps this wait before loading again.
        reconnectAfter = wait
        retry++
        return true
    }

    /** Nothing arrives from this copy: stop and show the silent card. */
    fun silentStop() {
        // Unlike a failure, the silent card stops without any automatic retry; OK reloads.
        YagiLog.i("YagiPlay", "SILENT stopped  ${current.title}")
        recovery.reset()
        reconnecting = false
        reconnectAfter = -1L
        hangUpAll()
        slow = slow.off(current.title, "silent")
        slowCard = SlowCard.SILENT
    }

    /** The channel's lower-quality copy to try next, once per channel. */
    fun lowerToTry(): LiveChannel? = if (catchUp != null) null else lower.candidate {
        lowerCopy(playing(), model.entryOf(current.id)?.variants ?: emptyList(), { it.title })
    }

    /** The copy is too slow: try [channel], its lower-quality copy, or stop with the slow card. */
    fun tooSlow(verdict: RateVerdict, channel: LiveChannel?) {
        // Either branch is a decision, not a failure, so back-off and slow retry are reset.
        recovery.reset()
        reconnecting = false
        reconnectAfter = -1L
        slow = slow.off(current.title, "too slow")
        if (channel != null) {
            // The copy being replaced is recorded first, so lower.played becomes true and the
            // played-well report is skipped from then on.
            lower.play(playing())
            backup = channel.takeIf { it.id != current.id }
            // The lower copy is asked for as TS, not HLS.
            hls = false
            notice = Notice("Too slow  ·  trying a lower-quality copy", NoticeKind.System)
            return
        }
        hangUpAll()
        // No lower copy: the stream stops and the card shows the measured window and whether a
        // lower copy was already tried.
        slowCard = SlowCard(verdict.window, lower.played)
    }

    // Returns true only when the rate watch reached a too-slow verdict and tooSlow acted; a slow
    // reading without a verdict returns false so the other stall handling still runs.
    fun stuckTooSlow(stall: Stall): Boolean {
        if (catchUp != null || !rate.peek().slow) return false
        // Computed before the verdict so the log line can say which copy will be tried.
        val channel = lowerToTry()
        val verdict = rate.tooSlow(current.title) {
            channel?.let { "trying its lower-quality copy (${it.id})" } ?: "stopped on ${stall.label}"
        } ?: return false
        tooSlow(verdict, channel)
        return true
    }

    fun stuckSilent(stall: Stall): Boolean {
        // Only a stream that has not played yet can be judged silent; once it played, a stall goes
        // on to the other checks.
        if (hadPlayed || !rate.silent("tv:${playing().id}", current.title)) return false
        YagiLog.i("YagiPlay", "SILENT on ${stall.label}  ${current.title}")
        silentStop()
        return true
    }

    /** The time-shift player stalled: the watchdog picks the fix. */
    fun bufferStalled(stall: Stall) {
        // ShiftPolicy picks the fix from how far behind live the shift is, the recorder state,
        // whether a newer segment exists, whether it is at the edge and whether a local fix failed
        // before.
        val fix = ShiftPolicy.onWatchdog(shift.behindNow(), shift.recorderState, shift.hasNewerSegment(), shift.atEdge(), shift.localFixFailed)
        YagiLog.i("YagiPlay", "SHIFT STALL ${stall.label} -> $fix  ${current.title}")
        when (fix) {
            ShiftPolicy.Fix.RECONNECT_RECORDER -> {
                // Each local fix is noted, so the policy can tell when local fixes have stopped
                // working.
                shift.noteLocalFix()
                // The recorder reconnects after the back-off wait; when the budget is spent the
                // shift gives up instead and the function returns.
                shift.reconnect(recovery.next(stall, current.title) ?: return run { shift.giveUp() })
            }
            ShiftPolicy.Fix.NEXT_SEGMENT -> {
                shift.noteLocalFix()
                shift.jumpNext()
            }
            ShiftPolicy.Fix.LIVE -> {
                shift.noteLocalFix()
                shift.goLive()
            }
            ShiftPolicy.Fix.WAIT -> Unit
            // RELOAD rebuilds the whole stream through the normal back-off path.
            ShiftPolicy.Fix.RELOAD -> recover(stall)
        }
    }

    /** A stall while the time-shift buffer plays: the slow and silent checks, then the buffer's fix. */
    fun bufferRecover(stall: Stall) {
        // Reached both from the StallWatchdog while the shift is active and from the shift's own
        // stall callback; the slow and silent checks run first either way.
        if (stuckTooSlow(stall) || stuckSilent(stall)) return
        if (slow.active) retryFailed(stall.label) else bufferStalled(stall)
    }

    // Order: too slow, then silent, then a running slow round, then the buffer's own fixes when
    // stallToBuffer says so, and otherwise a back-off reconnect.
    fun handleStall(stall: Stall) {
        if (!stuckTooSlow(stall) &&
            !stuckSilent(stall)
        ) {
            if (slow.active) {
                retryFailed(stall.label)
            } else if (stallToBuffer(stall, shift.active, catchUp != null)) {
                bufferStalled(stall)
            } else {
                recover(stall)
            }
        }
    }

    /** A slow try held: probation starts, and the watchdog and patience start over. */
    fun onRecovered() {
        // slowRound++ restarts the StallWatchdog; clearing the card and the patience lets the next
        // stall be judged fresh.
        slow = slow.recovered(SystemClock.uptimeMillis(), current.title)
        slowRound++
        slowCard = null
        rate.patience.reset()
    }

    fun onProbationOver() {
        slow = slow.probationOver(SystemClock.uptimeMillis(), current.title)
        // After probation the back-off budget is full again.
        recovery.reset()
    }

    /** Leaves catch-up if it is playing, otherwise jumps the time shift back to live. */
    fun goLive() {
        if (catchUp != null) {
            backToLive()
        } else {
            // Hides the info bar while the shift jumps to the live edge.
            infoUntil = 0L
            shift.goLive()
        }
    }

    /** Back closes the innermost thing showing, then hops back, and only then leaves. */
    fun handleBack() {
        // Each press closes only one thing: peek, quick menu, hopper strip, info bar, then a hop
        // back, and only after all of those leaves the player.
        if (peek != null) {
            peek = null
        } else if (hop.quick != null) {
            hop.quick = null
        } else if (hop.open) {
            hop.close()
        } else if (infoUntil > SystemClock.uptimeMillis()) {
            infoUntil = 0L
        } else if (host.backTarget() != null) {
            hopBack()
        } else {
            onExit()
        }
    }

    /**
     * The remote-control handling for the channel player. Rules are tried in order: the phone
     * remote, the quick menu, typed channel numbers, the channel peek, play/pause, live-shift
     * seeking, the hopper menu, OK taps and holds, Menu, and catch-up seeking. Keys no rule takes
     * return false and are left to the rest of the screen.
     */
    fun onRemoteKey(event: KeyEvent): Boolean {
        // Attached as onPreviewKeyEvent on the root box, so it sees keys before the focused
        // children. Rules run in order and the first that returns decides; true consumes the key.
        val native = event.nativeKeyEvent
        // While the side panel is open, keys go to the panel's own list items.
        if (panel) return false
        // The KeyUp of a key whose KeyDown was already handled is eaten here.
        if (event.type == KeyEventType.KeyUp && event.key == swallowUp) {
            swallowUp = null
            return true
        }
        // A fresh press clears a swallow left over from a key whose KeyUp never arrived.
        if (event.type == KeyEventType.KeyDown && native.repeatCount == 0) swallowUp = null
        val volume = event.key == Key.VolumeUp || event.key == Key.VolumeDown ||
            event.key == Key.VolumeMute
        val down = event.type == KeyEventType.KeyDown
        val repeat = native.repeatCount
        // hop.backUpEaten can consume a Back release tied to a hopper overlay.
        if (hop.backUpEaten(event.key, event.type == KeyEventType.KeyUp)) return true
        // The phone card takes every key except volume, which is left to the system.
        if (hop.phone != null) {
            if (volume) return false
            hop.phoneKey(event.key, down, repeat)
            return true
        }
        hop.quick?.let { menu ->
            if (volume) return false
            hop.tookKey(event.key, down)
            // Example: the quick menu reports picked 0 to toggle the pin on the current slot, 1 to
            // open the hopper and 2 to show the phone card; any other key only moves the menu.
            val step = menu.key(navKeyOf(event.key), down, repeat)
            hop.quick = step.menu
            when (step.picked) {
                0 -> { hop.quick = null; notice = hopperToggleNotice(host.toggle(HopperItems.slotOf(current))) }
                1 -> openHopper()
                2 -> hop.openPhone()
            }
            return true
        }
        val menuOpen = hop.open
        val digit = digitOf(native.keyCode)
        // Digits start or extend the typed number. While a number is pending, OK jumps, Back
        // cancels, and any other key drops the number and carries on through the rules.
        if (!menuOpen && !volume && down) {
            if (digit != null) { peek = null; typed = Favorites.type(typed, digit); typedAt = SystemClock.uptimeMillis(); return true }
            if (typed.isNotEmpty()) {
                when {
                    event.key == Key.DirectionCenter || event.key == Key.Enter -> { jumpToTyped(); swallowUp = event.key; return true }
                    event.key == Key.Back -> { typed = ""; swallowUp = event.key; return true }
                    else -> typed = ""
                }
            }
        }
        // With the hopper closed, digit events are consumed in every case, including their KeyUp,
        // so they do nothing else.
        if (!menuOpen && digit != null) return true
        if (!menuOpen && !volume && down) {
            // Up and Down or the channel keys start a peek; once a peek shows, OK, Back and other
            // keys are fed to it too.
            val k = when (event.key) { Key.DirectionUp, Key.ChannelUp -> PeekKey.UP; Key.DirectionDown, Key.ChannelDown -> PeekKey.DOWN; Key.DirectionCenter, Key.Enter -> PeekKey.OK; Key.Back -> PeekKey.BACK; else -> PeekKey.OTHER }
            if (peek != null || k == PeekKey.UP || k == PeekKey.DOWN) {
                val p = ChannelPeek.press(peek, k, currentIndex(), list.size, SystemClock.uptimeMillis())
                applyPeek(p)
                // OK and Back that end a peek also swallow their KeyUp, so the release cannot
                // become an OK tap or a second Back.
                if (p.consumed) { if (k == PeekKey.OK || k == PeekKey.BACK) swallowUp = event.key; return true }
            }
        }
        // Play/pause is consumed on both down and up; the tracker turns the pair into tap or hold
        // actions, and a hold past its timeout is finished by a separate effect.
        if (event.key == Key.MediaPlayPause) {
            val step = when (event.type) {
                KeyEventType.KeyDown -> hop.pp.down(repeat, menuOpen, SystemClock.uptimeMillis())
                KeyEventType.KeyUp -> hop.pp.up()
                else -> null
            }
            if (step != null) {
                hop.pp = step.key
                playPause(step.action)
            }
            return true
        }
        if (event.key == Key.MediaPlay || event.key == Key.MediaPause) {
            // Only a first press, outside the hopper, that changes the state: Play toggles when
            // something is paused, Pause toggles when nothing is. Example: Pause while already
            // paused gives false == false, so it is consumed without toggling.
            if (event.type == KeyEventType.KeyDown && native.repeatCount == 0 && !menuOpen &&
                (pausedKind() != null) == (event.key == Key.MediaPlay))
                togglePause()
            return true
        }
        if (!menuOpen && catchUp == null && shift.active && shift.rewind && down) {
            val delta = when (event.key) {
                // Left and right steps grow with the repeat count of a held key; rewind and
                // fast-forward jump a minute.
                Key.DirectionLeft -> -LocalCursor.stepFor(native.repeatCount)
                Key.DirectionRight -> LocalCursor.stepFor(native.repeatCount)
                Key.MediaRewind -> -60_000L
                Key.MediaFastForward -> 60_000L
                else -> 0L
            }
            // A seek shows both the info bar and the pill for five seconds.
            if (delta != 0L) { shift.press(delta); infoUntil = SystemClock.uptimeMillis() + 5_000; pillUntil = SystemClock.uptimeMillis() + 5_000L; return true }
        }
        if (menuOpen) {
            if (volume) return false
            // The load-set menu takes keys first; a picked slot loads that set and shows the
            // result.
            if (hop.sets != null) {
                hop.setsKey(event.key, down, repeat) { slot ->
                    host.sets.getOrNull(slot)?.let { notice = loadSetNotice(it, host.loadSet(it)) }
                }
                return true
            }
            hop.tookKey(event.key, down)
            val items = host.items
            val hasBack = host.backTarget() != null
            // Navigation gets the item count, the actions each item offers (including hop back
            // when a back target exists) and whether an item's entry has ended.
            val step = hop.nav.key(navKeyOf(event.key), down, repeat, SystemClock.uptimeMillis(), items.size,
                { host.actions(it, hasBack) }, { items.getOrNull(it)?.entry?.ended == true })
            // hop.stepped takes the step with every item's key, so the strip stays on the right
            // item.
            hop.stepped(step, items.map { it.key })
            when (val o = step.out) {
                is HopperNav.Out.Switch -> items.getOrNull(o.index)?.let { hopTo(it) }
                is HopperNav.Out.Act -> when (o.action) {
                    SlotAction.HOP_BACK -> { hop.close(); hopBack() }
                    SlotAction.FILL_TOP -> notice = fillNotice(host.fillTop())
                    SlotAction.LOAD_SET -> hop.sets = KeyMenu(host.sets.size)
                    else -> items.getOrNull(o.index)?.let { if (!host.act(it.key, o.action)) notice = hopperToggleNotice(null) }
                }
                else -> Unit
            }
            return true
        }
        // Outside the hopper, OK is a tap-or-hold key tracked by hop.ok; a hold opens the quick
        // menu.
        if (event.key == Key.DirectionCenter || event.key == Key.Enter) {
            val step = when (event.type) {
                KeyEventType.KeyDown -> hop.ok.down(repeat, SystemClock.uptimeMillis())
                KeyEventType.KeyUp -> hop.ok.up()
                else -> null
            } ?: return true
            hop.ok = step.key
            when (step.action) {
                // Tap precedence: a finished or failed replay goes back to live, a busy, failed or
                // provider-down stream reloads, a slow card reloads, a pending slow try starts
                // now, and otherwise the side panel opens.
                HoldKey.Action.TAP -> when {
                    catchUp != null && (recordingEnded || failed) ->
                        backToLive()
                    connectionBusy || failed || providerDown != null -> reload()
                    slowCard != null -> reload()
                    slow.active -> tryNow()
                    else -> panel = true
                }
                HoldKey.Action.HOLD -> openQuick()
                HoldKey.Action.NONE -> {}
            }
            return true
        }
        // Menu acts on release: it starts the pending slow try when no card blocks it, otherwise
        // it reloads.
        if (event.type == KeyEventType.KeyUp && event.key == Key.Menu) {
            if (slow.active && slowCard == null && !connectionBusy && !failed)
                tryNow()
            else reload()
            return true
        }
        if (down) {
            catchUp?.let { session ->
                val step = catchUpStep(event.key, session.cursor.stepMs)
                if (step != 0L) { seekCatchUp(step); return true }
            }
            // On live playback without a rewindable shift, left and right only bring up the info
            // bar.
            if (event.key == Key.DirectionLeft || event.key == Key.DirectionRight) { infoUntil = SystemClock.uptimeMillis() + 5_000; return true }
        }
        return false
    }


    // The listener is added once per player and removed when the screen leaves, together with the
    // connection and the recorder.
    DisposableEffect(player) {
        /*
         * Player listener for the live-channel screen: tracks the playback state and decides how each
         * playback error is answered (provider verdict, silent stop, slow-stream handling, catch-up
         * fallback, recovery or the failure card).
         */
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Real playback ends the connecting and reconnecting states and refills the
                // back-off budget.
                if (isPlaying) {
                    connecting = false
                    hadPlayed = true
                    reconnecting = false
                    recovery.ready(current.title)
                }
            }

            override fun onPlaybackStateChanged(state: Int) {
                // READY clears failure state and tells the shared provider and silent-stream
                // trackers that a stream played.
                if (state == Player.STATE_READY) {
                    ProviderTrouble.shared.played()
                    SilentStreams.shared.played()
                    failed = false
                    hadPlayed = true
                    reconnecting = false
                    // During a slow round the back-off budget is left as is; probation decides
                    // when it fills again.
                    if (!slow.active) recovery.ready(current.title)
                    catchUp?.let { session ->
                        val access = catchUpAccess
                        // Remember the catch-up form that actually played.
                        if (access != null && access.form() != session.form) {
                            access.saveForm(session.form)
                        }
                        val seekable = player.isCurrentMediaItemSeekable
                        // The cursor learns whether the current item can be seeked.
                        if (seekable != session.cursor.seekable) {
                            catchUp = session.copy(cursor = session.cursor.copy(seekable = seekable))
                        }
                    }
                }
                // ENDED matters only for catch-up; a live stream ending is left to the watchdog.
                if (state == Player.STATE_ENDED) {
                    catchUp?.let { session ->
                        catchUpEnded(session)
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                YagiLog.i("YagiPlay", "CHANNEL ERROR ${error.errorCodeName}  ${current.title}")
                // While a slow retry is running, its own failure path handles the error.
                if (slow.active) {
                    // A running slow round owns every error: it hangs up and schedules the next
                    // try.
                    retryFailed(error.errorCodeName)
                    return
                }
                // The provider gave an answer: stop, then show it either as the provider being down or as
                // the failure reason.
                val answered = providerAnswerOf(error, hadPlayed)
                if (answered != null) {
                    val verdict = ProviderTrouble.shared.answered(liveKey(playing().id))
                    // A SERVER verdict from the shared tracker means the provider as a whole looks
                    // down; any other verdict shows the channel's own error.
                    val armed = verdict == ProviderTrouble.Verdict.SERVER
                    YagiLog.i("YagiPlay", "${providerErrorLog(answered, verdict, "stopped")}  ${current.title}")
                    hangUpAll()
                    if (armed) {
                        providerDown = answered
                    } else {
                        failedAnswer = answered
                        failed = true
                    }
                    return
                }
                // A stream that never played and that the rate watch counts as silent is stopped.
                if (!isConnectionLimit(error) && !hadPlayed && rate.silent("tv:${playing().id}", current.title)) {
                    silentStop()
                    return
                }
                // Too slow a feed: try the channel's lower-quality copy, or stop; otherwise recover.
                if (!isConnectionLimit(error) && rate.peek().slow) {
                    val channel = lowerToTry()
                    // The reason text names the lower copy when there is one.
                    val verdict = rate.tooSlow(current.title) {
                        channel?.let { "trying its lower-quality copy (${it.id})" } ?: "stopped"
                    }
                    if (verdict != null) {
                        tooSlow(verdict, channel)
                        return
                    }
                    // Slow but without a verdict yet: reconnect with back-off and let the rate
                    // watch keep measuring.
                    recover(Stall.DROPPED)
                    return
                }
                val session = catchUp
                // The catch-up session may yield a different request for this HTTP status;
                // httpCodeOf finds the status in the cause chain.
                val yielded = session?.afterHttpError(httpCodeOf(error))
                when {
                    // Connection limit reached: recover, and flag the connection as busy if that fails.
                    isConnectionLimit(error) -> {
                        // giveUp is false, so a spent budget does not hand over to the slow retry;
                        // the busy card shows and OK retries.
                        if (!recover(Stall.DROPPED, false)) connectionBusy = true
                    }
                    // The catch-up session has another way to go after this HTTP error.
                    yielded != null -> {
                        // The yielded session replaces the old one and HLS is turned off; the new
                        // request or form changes the load keys and reloads.
                        catchUp = yielded
                        hls = false
                    }
                    isDropout(error, hadPlayed) -> recover(Stall.DROPPED)
                    // First other failure: switch to HLS once before showing the failure.
                    !hls -> hls = true
                    else -> failed = true
                }
            }
        }
        player.addListener(listener)
        // The listener is removed before release, so no callback reaches state being torn down.
        PlayerDisposer(player, listener, connections, shift)
    }

    // A restart requested at launch holds back the live load until it has been tried.
    var startPending by remember { mutableStateOf(startRestart != null && catchUpAccess != null) }

    // Loads the current channel, or the open catch-up session.
    LaunchedEffect(playing().id, hls, retry, catchUp?.let { it.request to it.form }, startPending) {
        if (startPending) return@LaunchedEffect
        // Every load starts from a clean slate: failure cards, pauses and the end flag are
        // cleared; a slow card stays only during a slow round.
        failed = false
        failedAnswer = null
        connectionBusy = false
        providerDown = null
        if (!slow.active) slowCard = null
        hadPlayed = false
        recordingEnded = false
        stoppedPause = false
        holdPaused = false
        player.stop()
        // begin() is called before the recorder stops, and its result goes to both load paths
        // below.
        val begin = connections.begin()
        shift.stop()
        // The waits settle zapping, let the hang-up finish and let any earlier player hand off
        // before a new connection opens.
        delay(Zap.settleNow())
        HangUpWatch(connections, shift)()
        PlayerHandoff.await()
        // A pending back-off wait, or 0 for a user reload, is slept here and then cleared so the
        // next load does not wait again.
        if (reconnectAfter >= 0L) {
            delay(reconnectAfter)
            reconnectAfter = -1L
        }
        val session = catchUp
        if (session == null) {
            val channel = playing()
            YagiLog.i(
                "YagiPlay",
                "CHANNEL LOAD ${current.title}" +
                    (if (channel.id != current.id) " (backup copy ${channel.id})" else "") +
                    " " + (if (hls) "hls" else "ts"),
            )
            // Falls back to the TS URL when there is no HLS one.
            val url = urls.live(channel.id, hls) ?: urls.live(channel.id, false) ?: ""
            // A URL that is itself HLS counts as HLS even when TS was asked for.
            val isHls = hls || StreamForm.isHls(url)
            Pro.load(context)
            val pro = Pro.isUnlockedNow()
            val shiftOn = ShiftPrefs.enabled(context)
            // The shift gets a byte budget only for TS streams with Pro unlocked and the shift
            // enabled; otherwise 0.
            val maxBytes = if (!isHls && pro && shiftOn) shift.maxBytes() else 0L
            // Buffered only when ShiftPolicy allows it and shift.start succeeds; the shift reports
            // stalls as BUFFERING or DROPPED into bufferRecover, and the ready callback ends
            // reconnecting.
            val buffered = ShiftPolicy.useBuffer(pro, isHls, false, maxBytes, shift.knownRate(channel.id), shiftOn) &&
                shift.start(
                    url,
                    current.title,
                    channel.id,
                    maxBytes,
                    begin,
                    { _, buffering -> bufferRecover(if (buffering) Stall.BUFFERING else Stall.DROPPED) },
                    {
                        reconnecting = false
                        recovery.ready(current.title)
                    },
                )
            // Without the shift the player reads the URL directly through the shared connection.
            if (!buffered) {
                shift.notePlainLoad(current.title, true)
                player.setMediaSource(connections.mediaSource(context, begin, MediaItem.fromUri(url)))
            }
        } else {
            // Catch-up loads are spaced at least two seconds apart. Example: the last load at
            // uptime 10000 and now 10500 waits 1500 ms.
            delay((lastCatchUpLoad + 2000L - SystemClock.uptimeMillis()).coerceAtLeast(0L))
            lastCatchUpLoad = SystemClock.uptimeMillis()
            YagiLog.i("YagiPlay", session.logLine(hls))
            shift.notePlainLoad(current.title, false)
            // The recording starts at the request's offset rather than at its beginning.
            player.setMediaSource(
                connections.mediaSource(context, begin, MediaItem.fromUri(session.url(creds, hls))),
                session.request.offsetMs,
            )
        }
        Playback.started()
        player.prepare()
        player.playWhenReady = true
        infoUntil = SystemClock.uptimeMillis() + 5000
        // The info bar shows for five seconds and the guide for the chosen channel is refreshed on
        // every load.
        guide[current.id] = model.nowNext(current.id)
    }

    // A live channel that has played steadily for half a minute is reported as playing well.
    LaunchedEffect(playing().id, hls, retry, catchUp == null) {
        if (catchUp != null) return@LaunchedEffect
        delay(30_000L)
        if (player.playbackState == Player.STATE_READY && !failed && !slow.active && catchUp == null && !lower.played) {
            model.playedWell(current.id, playing().id, hls)
        }
    }

    // Runs on each channel change: recovery, slow retry, the lower copy and patience start fresh,
    // and staying ten seconds marks the channel watched.
    LaunchedEffect(current.id) {
        recovery.reset()
        slow = slow.off(current.title, "channel change")
        lower.reset()
        rate.patience.reset()
        delay(10_000L)
        model.markWatched(current.id)
        host.watched(HopperItems.slotOf(current))
    }

    // A notice hides five seconds after being set; setting another one before then restarts the
    // wait.
    LaunchedEffect(notice) {
        if (notice != null) {
            delay(5_000L)
            notice = null
        }
    }

    // A peek commits at its commitAt time even without another key; the idle step is timed from
    // when the peek last moved.
    LaunchedEffect(peek) {
        val shown = peek ?: return@LaunchedEffect
        delay((shown.commitAt - SystemClock.uptimeMillis()).coerceAtLeast(0L))
        applyPeek(ChannelPeek.idle(peek, currentIndex(), SystemClock.uptimeMillis()), shown.movedAt)
    }

    val scope = rememberCoroutineScope()
    // Channel ids with a guide fetch in flight; a plain set, so changing it does not recompose
    // anything.
    val asking = remember { mutableSetOf<Long>() }
    var lastGuideAsk by remember { mutableStateOf<Long?>(null) }

    // Fetches the guide for the peeked channel once the peek has settled.
    LaunchedEffect(peek) {
        val shown = peek ?: return@LaunchedEffect
        val channel = list.getOrNull(shown.index) ?: return@LaunchedEffect
        if (channel.id in asking) return@LaunchedEffect
        // ChannelPeek.guideAt spaces fetches using the previous ask time.
        delay((ChannelPeek.guideAt(shown, lastGuideAsk) - SystemClock.uptimeMillis()).coerceAtLeast(0L))
        lastGuideAsk = SystemClock.uptimeMillis()
        asking.add(channel.id)
        scope.launch { GuideNowNextLoader(guide, channel, model, asking)() }
    }


    // The copy that carries the catch-up archive; only asked for when catch-up access exists.
    val archive = if (catchUpAccess != null) model.archiveCopyFor(current.id, playing().id) else null
    val showNow = showNowFor(archive)
    // Recomputed on every recomposition with the current time.
    val restartCheck = CatchUp.restartCheck(archive, showNow, Instant.now())

    LaunchedEffect(panel) {
        // Closing the panel drops a restart that was still waiting.
        if (!panel) restartWanted = false
        if (panel && catchUp == null) {
            logRestartCheck(archive, showNow, restartCheck)
            val access = catchUpAccess ?: return@LaunchedEffect
            val channel = archive ?: return@LaunchedEffect
            // The archive copy's guide is fetched only when the chosen channel has none and the
            // copy is a different, not yet fetched channel.
            if (guide[current.id].isNullOrEmpty() && channel.id != current.id && !guide.containsKey(channel.id)) {
                scope.launch { GuideNowNextRefresh(guide, channel, model)() }
            }
            // The zone is fetched at most once at a time; UNKNOWN and NONE try again on the next
            // open.
            if (zoneState != ZoneState.KNOWN && zoneState != ZoneState.FETCHING) {
                zoneState = ZoneState.FETCHING
                scope.launch {
                    val found = try {
                        access.zone()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                    zone = found
                    zoneState = if (found != null) ZoneState.KNOWN else ZoneState.NONE
                    // A user who already asked for the restart is told it cannot happen.
                    if (found == null && restartWanted) {
                        restartWanted = false
                        notice = Notice("Catch-up isn't available from this server right now", NoticeKind.Urgent)
                    }
                }
            }
        }
    }

    // Once the server's time zone is settled, the guide is refreshed so show times line up.
    LaunchedEffect(zoneState) {
        // Runs only once the zone is settled as KNOWN or NONE.
        if (zoneState != ZoneState.KNOWN && zoneState != ZoneState.NONE) return@LaunchedEffect
        if (zoneState == ZoneState.KNOWN) {
            // Only guides already loaded are refreshed, so programme times follow the known zone.
            if (guide.containsKey(current.id)) {
                guide[current.id] = model.nowNext(current.id)
            }
            val channel = archive
            if (channel != null && guide.containsKey(channel.id)) {
                guide[channel.id] = model.nowNext(channel.id)
            }
        }
        if (panel && catchUp == null) {
            YagiLog.i(
                "YagiPlay",
                CatchUp.restartLogLine(
                    model.entryOf(current.id)?.name ?: current.title,
                    archive,
                    zoneState,
                    zone,
                    showNowFor(archive),
                    CatchUp.restartCheck(archive, showNowFor(archive), Instant.now()),
                ),
            )
        }
    }

    // A restart is offered only on live playback; readyRestart lights the info bar hint.
    val restartItem = if (catchUp == null) CatchUp.restartItem(restartCheck, zoneState) else null
    val readyRestart = restartItem?.takeIf { it.ready }?.option

    // A restart queued from the panel starts as soon as the item turns ready.
    LaunchedEffect(restartWanted, restartItem?.ready) {
        val item = restartItem ?: return@LaunchedEffect
        if (restartWanted && item.ready) {
            restartWanted = false
            restartShow(item.option)
        }
    }

    LaunchedEffect(current.id) {
        restartWanted = false
    }

    // Runs once at launch: settle the zone, then restart the show only if the user has not changed
    // channel meanwhile. Clearing startPending releases the load effect, which loads the recording
    // when restartShow set a session, and live otherwise.
    LaunchedEffect(Unit) {
        val option = startRestart ?: return@LaunchedEffect
        val access = catchUpAccess ?: return@LaunchedEffect
        if (!startPending) return@LaunchedEffect
        val id = current.id
        if (zoneState != ZoneState.KNOWN) {
            zoneState = ZoneState.FETCHING
            val found = try {
                access.zone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            zone = found
            zoneState = if (found != null) ZoneState.KNOWN else ZoneState.NONE
        }
        if (zone == null) {
            notice = Notice("Catch-up isn't available from this server right now", NoticeKind.Urgent)
        } else if (current.id == id) {
            restartShow(option)
        }
        startPending = false
    }

    // Commits a catch-up cursor move once the key presses have paused.
    LaunchedEffect(catchUp?.cursor?.lastPressAt) {
        val waiting = catchUp ?: return@LaunchedEffect
        if (waiting.cursor.pendingFrom == null) return@LaunchedEffect
        delay((waiting.cursor.dueAt() - SystemClock.uptimeMillis()).coerceAtLeast(0L))
        val session = catchUp ?: return@LaunchedEffect
        when (val move = session.cursor.commit(Instant.now(), SystemClock.uptimeMillis())) {
            is CursorMove.Seek -> {
                YagiLog.i("YagiPlay", "CATCHUP SEEK ch=${session.streamId} to=+${CatchUp.clock(move.playedMs)}")
                recovery.reset()
                recordingEnded = false
                holdPaused = false
                catchUp = session.copy(cursor = move.cursor)
                player.seekTo(move.playedMs)
                // An idle player, for example after an error, needs prepare() again before the
                // seek can play.
                if (player.playbackState == Player.STATE_IDLE) {
                    failed = false
                    connectionBusy = false
                    slow = slow.off(current.title, "seek")
                    player.prepare()
                }
                player.playWhenReady = true
            }
            is CursorMove.Load -> {
                // A Load move installs a cursor whose request differs, and the load effect fetches
                // it.
                recovery.reset()
                reconnecting = false
                slow = slow.off(current.title, "seek")
                reconnectAfter = -1L
                catchUp = session.copy(cursor = move.cursor)
            }
            CursorMove.Live -> backToLive(Notice("You're live", NoticeKind.Success))
            is CursorMove.Stay -> catchUp = session.copy(cursor = move.cursor)
        }
        infoUntil = SystemClock.uptimeMillis() + 5000
    }

    // Recomputes only when the snapshot state it reads changes.
    val hasPill by remember { derivedStateOf { shift.hasPill(pausedKind(), proLine) } }
    val pausedNow = pausedKind()
    var dimmed by remember { mutableStateOf(false) }

    // Each change of pause kind undims; after two minutes paused PausePolicy decides whether to
    // dim.
    LaunchedEffect(pausedNow) {
        dimmed = false
        if (pausedNow == null) return@LaunchedEffect
        val since = SystemClock.uptimeMillis()
        delay(120_000L)
        dimmed = PausePolicy.dimmed(SystemClock.uptimeMillis() - since)
    }

    // PausePolicy decides from the pause kind and whether the shift buffer is full; the PlayerView
    // gets the result on each update.
    val keepScreenOn = PausePolicy.keepScreenOn(pausedNow, shift.full)
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    var stoppedInBackground by remember { mutableStateOf(false) }

    // Stops playback when the app goes to the background and rejoins live when it
    // comes back. The rejoin only runs if the background stop happened.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    YagiLog.i("YagiPlay", "BACKGROUND stopped  ${current.title}")
                    // In the background the connection and the recorder are dropped too, not only
                    // the player.
                    player.stop()
                    // Hang up the connection as well as stopping the player.
                    connections.hangUp()
                    shift.stop()
                    slow = slow.off(current.title, "in the background")
                    stoppedInBackground = true
                    // Open hopper overlays are reset.
                    hop.reset()
                }
                // Only a return after a background stop rejoins; starting for the first time does
                // nothing here.
                Lifecycle.Event.ON_START -> if (stoppedInBackground) {
                    stoppedInBackground = false
                    // A running catch-up session keeps its place across the stop.
                    catchUp?.let { update ->
                        catchUp = update.copy(cursor = update.cursor.reconnect(player.currentPosition, Instant.now(), SystemClock.uptimeMillis()))
                    }
                    stoppedPause = false
                    proLine = false
                    recovery.reset()
                    reconnecting = false
                    slow = slow.off(current.title, "back in front")
                    reconnectAfter = -1L
                    // retry++ reloads, live or the replay at its reconciled place.
                    retry++
                }
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    val backChip = rememberBackChip(hopper, currentKey())

    LaunchedEffect(Unit) {
        if (!openHopperFirst) return@LaunchedEffect
        // The delay lets the player start before the hopper covers it.
        delay(HOPPER_FIRST_MS)
        openHopper(note = false)
    }

    // Exposes what plays to the phone remote and lets it hop through phoneHop and phoneItem.
    PlayerOnPhone(host.route, NowPlaying(currentKey()), ::phoneHop, ::phoneItem)

    // Wall-clock time the current channel started, reset on each channel change.
    val since = remember(current.id) { System.currentTimeMillis() }
    // Passes whether any overlay is up and whether playback is paused, replaying or more than a
    // minute behind live, together with when the channel started.
    HopperNudges(
        hopper,
        nudges,
        currentKey(),
        false,
        Watching.CHANNEL,
        hop.anyUp || panel || peek != null,
        pausedKind() != null || catchUp != null || shift.active && shift.behindNow() > 60_000L,
        since,
        ::hopFromNudge,
    )

    // Play/pause held past its timeout.
    LaunchedEffect(hop.pp.holdAt) {
        // A play/pause hold that passes its timeout is finished here; with the panel open the
        // tracker is reset and nothing happens.
        val holdAt = hop.pp.holdAt ?: return@LaunchedEffect
        delay((holdAt - SystemClock.uptimeMillis()).coerceAtLeast(0L))
        val step = hop.pp.timeout(SystemClock.uptimeMillis())
        hop.pp = step.key
        if (panel) {
            hop.pp = PlayPauseKey()
            return@LaunchedEffect
        }
        playPause(step.action)
    }

    // OK held past its timeout opens the quick menu.
    LaunchedEffect(hop.ok.holdAt) {
        // Same as play/pause, for OK: a hold past the timeout opens the quick menu unless the
        // panel is open.
        val holdAt = hop.ok.holdAt ?: return@LaunchedEffect
        delay((holdAt - SystemClock.uptimeMillis()).coerceAtLeast(0L))
        val step = hop.ok.timeout(SystemClock.uptimeMillis())
        hop.ok = step.key
        if (panel) {
            hop.ok = HoldKey()
            return@LaunchedEffect
        }
        if (step.action == HoldKey.Action.HOLD) openQuick()
    }

    LaunchedEffect(hopper.items, hopper.history) {
        // Keeps the hopper state in step with the items and whether a back target exists.
        hop.follow(hopper, hopper.backTarget() != null)
    }
    HopperIdle(hop)

    // The strip prefers the loaded guide's current show and falls back to the hopper's own now-on
    // text.
    val nowOn = { id: Long -> guide[id]?.firstOrNull()?.title ?: hopper.nowOn(id) }

    val previous = remember(state.recents, current.id) {
        // The most recent channel other than the current one, for the panel's last-channel row.
        model.channels(state.recents.filter { it != current.id }.take(1)).firstOrNull()
    }

    // Typed digits jump sooner when no further digit could change the pick.
    LaunchedEffect(typed, typedAt) {
        if (typed.isEmpty()) return@LaunchedEffect
        // A number that already matches and could not grow into another match jumps after 400 ms;
        // otherwise the entry waits 1500 ms for another digit.
        delay(
            if (Favorites.indexOf(typed, favorites.size) != null && !Favorites.mayContinue(typed, favorites.size)) {
                400L
            } else {
                1_500L
            }
        )
        jumpToTyped()
    }

    val focusRequester = remember { FocusRequester() }

    // Keys reach onRemoteKey first; onKeyEvent then handles Back and Escape, so they close
    // overlays or leave rather than going to views underneath.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent(::onRemoteKey)
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                when (event.key) {
                    // Back and Escape are consumed here, closing what shows before leaving the
                    // player, instead of reaching views underneath.
                    Key.Back, Key.Escape -> { handleBack(); true }
                    else -> false
                }
            },
    ) {
        // The factory builds the view once; update applies keepScreenOn and captions on each
        // recomposition. The player's own controller and buffering spinner are off because this
        // screen draws its own.
        AndroidView(
            factory = { ctx ->
                val view = PlayerView(ctx)
                view.useController = false
                view.player = player
                view.isFocusable = false
                view.keepScreenOn = true
                view.resizeMode = 0
                view.setShowBuffering(0)
                SubtitleLook.apply(view, TrackPrefsStore.load(ctx))
                view
            },
            modifier = Modifier.fillMaxSize(),
            update = {
                it.keepScreenOn = keepScreenOn
                it.showCaptions(captions.on)
            },
        )
        DimOverFrame(dimmed)

        // Restarts whenever the stream identity, shift segments, rebuild count or slow round
        // changes; each reported stall also bumps rebuilds.
        StallWatchdog(
            player,
            listOf(
                playing().id, hls, retry, catchUp?.request, catchUp?.form,
                shift.segments, rebuilds, slowRound,
            ),
            kind = streamKind(catchUp != null),
        ) { stall ->
            rebuilds++
            if (shift.active) bufferRecover(stall) else handleStall(stall)
        }

        // Runs a network check for the slow card and may replace or clear it.
        NetCheckFor(slowCard, { current.title }, { slowCard = it })

        // Drives the slow-retry rounds on its own timing and calls back into the handlers above.
        SlowRetryRunner(
            player,
            slow,
            { current.title },
            ::startTry,
            ::onRecovered,
            ::retryFailed,
            ::onProbationOver,
        )

        val replay = catchUp != null
        // Only the first matching card shows, from the busy connection down to the connecting
        // card.
        when {
            connectionBusy -> Centered(
                "Your stream is in use on another device.\nYour plan allows one at a time - stop it there, then press OK to retry."
            )
            replay && recordingEnded -> Centered(
                "The recording ends here.\n\u2190 to go back  \u00b7  OK for live",
                NoticeKind.System,
            )
            providerDown != null -> Centered(providerDownText(providerDown?.said, providerDown?.status))
            slowCard != null -> Centered(slowCard!!.text("this channel", slow), NoticeKind.System)
            replay && failed -> Centered("This recording won't play right now.\nOK for live  \u00b7  \u2261 to try again")
            failed -> Centered(channelErrorText(failedAnswer?.said, failedAnswer?.status))
            slow.active -> Centered("${current.title} keeps dropping out.\n${slowRetryLine(slow)}")
            reconnecting -> ReconnectingPill()
            connecting && replay -> FindingSignal("Finding signal \u00b7 ${current.title}")
            connecting -> ConnectingChannel(
                current,
                guide[current.id]?.firstOrNull()?.title ?: hopper.nowOn(current.id),
                if (backup != null) "another copy" else "",
            )
        }

        // Notices are hidden while reconnecting.
        val shownNotice = notice?.takeIf { !reconnecting }
        if (shownNotice != null) {
            NoticeOverlay(shownNotice)
        }

        // Ticks while the info bar or the pill is up, so they hide on time.
        var now by remember { mutableLongStateOf(SystemClock.uptimeMillis()) }
        LaunchedEffect(infoUntil, pillUntil) {
            val until = maxOf(infoUntil, pillUntil)
            while (SystemClock.uptimeMillis() < until) {
                now = SystemClock.uptimeMillis()
                delay(500L)
            }
            now = SystemClock.uptimeMillis()
        }

        // The peek card shows upcoming guide entries for the peeked channel as of now, in seconds.
        peek?.let { shown ->
            list.getOrNull(shown.index)?.let { channel ->
                PeekCard(
                    channel,
                    ChannelPeek.position(shown.index, list.size),
                    guide[channel.id]?.let { ChannelPeek.upcoming(it, System.currentTimeMillis() / 1000) },
                    model.isFavorite(channel.id, state),
                    current.title,
                    Modifier.align(Alignment.BottomStart),
                )
            }
        }

        // True when no overlay is up; most bottom elements show only then.
        val clear = !hop.open && hop.quick == null && hop.phone == null && !panel && peek == null
        // The ticker shows only when nothing else needs the top: no overlay, notice, replay or
        // typed number; it pushes the chip and corner down by its inset.
        val ticker = hopper.ticker.shows(false) && clear && notice == null && catchUp == null && typed.isEmpty()
        val top = if (ticker) TICKER_INSET else 0.dp
        val info = now < infoUntil && clear
        val session = catchUp
        val paused = pausedKind()
        // The shift pill is live-only and shows while a pause keeps it up, a press deadline has
        // not passed, or the info bar is up.
        val pill = session == null && clear && (ShiftPolicy.pillUp(paused, now, pillUntil) || info) && hasPill

        if (info && session != null) {
            // The position shown comes from the cursor, with a pending move shown beside it until
            // committed.
            val at = session.cursor.position(player.currentPosition)
            val pending = session.cursor.pendingTarget
            CatchUpPill(
                session.title,
                CatchUp.where(at, session.origin),
                CatchUp.behind(at, Instant.now()),
                pending?.let { CatchUp.where(it, session.origin) },
                "\u2190 \u2192 " + CatchUp.stepWords(session.cursor.stepMs) +
                    "  \u00b7  rewind / fast-forward 5 min  \u00b7  OK menu",
                Modifier.align(Alignment.BottomStart),
            )
        } else if (pill) {
            LiveShiftPill(shift, paused, proLine, current.title, Modifier.align(Alignment.BottomStart))
        } else if (info) {
            InfoBar(
                current,
                guide[current.id],
                model.isFavorite(current.id, state),
                backup != null,
                readyRestart != null,
                hints && shift.active && shift.rewind,
                Modifier.align(Alignment.BottomStart),
            )
        } else if (session != null && !panel && !holdPaused) {
            ReplayTag(Modifier.align(Alignment.TopStart).padding(32.dp))
        }

        // The chip shows when the pill does not, marked Held while hold-paused.
        if (clear && !pill) {
            LiveShiftChip(
                shift,
                paused?.takeIf { it == ShiftPolicy.PauseKind.HOLD },
                Modifier.align(Alignment.TopStart).padding(top = top).padding(32.dp),
                if (holdPaused) {
                    { BasicText("Held") }
                } else {
                    null
                },
            )
        }

        if (typed.isNotEmpty()) {
            NumberEntry(
                typed,
                Favorites.indexOf(typed, favorites.size)?.let { favorites.getOrNull(it) },
                favorites.isEmpty(),
                Modifier.align(Alignment.TopEnd),
            )
        }

        if (ticker) {
            HopperTicker(hopper.items, currentKey(), Modifier.align(Alignment.TopCenter))
        }

        // The corner nudges hide while any overlay is up or a number is typed.
        if (!hop.anyUp && !panel && typed.isEmpty()) {
            HopperCorner(nudges, backChip, Modifier.align(Alignment.TopEnd).padding(top = top))
        }

        if (hop.open) {
            HopperStrip(
                hopper.items,
                hop.nav,
                currentKey(),
                nowOn,
                Modifier.align(Alignment.BottomCenter),
                labelOf = hopper::label,
                loadSet = hop.sets?.let { hopper.sets to it.at },
            )
        }

        hop.quick?.let { quick ->
            HopperQuickMenu(
                current.title,
                hopper.isPinned(currentKey()),
                quick.at,
                Modifier.align(Alignment.BottomEnd),
            )
        }

        PlayerPhoneCard(
            hopper.phone,
            hop.phone != null,
            { hop.phone = null },
            hopper.notify,
            Modifier.align(Alignment.BottomEnd),
        )

        if (panel) {
            ChannelPanel(
                list,
                current,
                ::switchTo,
                {
                    panel = false
                    reload()
                },
                {
                    panel = false
                    recovery.reset()
                    reconnecting = false
                    slow = slow.off(current.title, "other copy")
                    reconnectAfter = -1L
                    // The model is asked again for a copy, so its choice replaces the current
                    // override and HLS flag.
                    val other = model.startCopy(current.id)
                    backup = other.first
                    hls = other.second
                },
                { panel = false },
                restartItem,
                replay,
                restartWanted,
                {
                    // A ready restart starts now; otherwise it is queued and starts when ready.
                    if (restartItem != null) {
                        if (restartItem.ready) {
                            restartShow(restartItem.option)
                        } else {
                            restartWanted = true
                        }
                    }
                },
                {
                    panel = false
                    // The live shift jumps to the live edge only on live playback, because catch-up
                    // does not use it.
                    if (catchUp == null) shift.goLive()
                    backToLive(Notice("You're live", NoticeKind.Success))
                },
                shift.active && catchUp == null && !ShiftPolicy.atLive(shift.behindNow()),
                previous,
                {
                    panel = false
                    openHopper()
                },
                captions.line,
                captions::toggle,
            )
        }
    }

    // Focus returns to the player once the panel closes.
    LaunchedEffect(panel) {
        // Focus returns to the player box shortly after the panel closes so remote keys reach
        // onRemoteKey again.
        if (panel) return@LaunchedEffect
        delay(50L)
        runCatching { focusRequester.requestFocus() }
    }

    // The system back also goes through handleBack.
    BackHandler(onBack = ::handleBack)
}





/** Left/right step by [step]; rewind and fast-forward jump five minutes. */
fun catchUpStep(key: Key, step: Long): Long = when (key) {
    // Example: with a 30000 ms step, Left gives -30000; rewind and fast-forward ignore the step
    // and jump five minutes.
    Key.DirectionLeft -> -step
    Key.DirectionRight -> step
    Key.MediaRewind -> -300_000L
    Key.MediaFastForward -> 300_000L
    else -> 0L
}

/** The HTTP status code found anywhere in the error's cause chain, if any. */
fun httpCodeOf(error: PlaybackException): Int? {
    // Walks the cause chain from the error itself; the first invalid-response exception found
    // gives the code, and a chain without one gives null.
    var cause: Throwable? = error
    while (cause != null) {
        if (cause is HttpDataSource.InvalidResponseCodeException) return cause.responseCode
        cause = cause.cause
    }
    return null
}

/**
 * The typed digits large, with the matching favourite's title below or why there is none.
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
    in NativeKeyEvent.KEYCODE_0..NativeKeyEvent.KEYCODE_9 -> keyCode - NativeKeyEvent.KEYCODE_0
    in NativeKeyEvent.KEYCODE_NUMPAD_0..NativeKeyEvent.KEYCODE_NUMPAD_9 -> keyCode - NativeKeyEvent.KEYCODE_NUMPAD_0
    else -> null
}

/**
 * The "peek" card: channel icon, an accent label, the channel title, then the
 * current programme and what's on next, followed by a one-line key hint.
 */
@Composable
private fun PeekCard(
    channel: LiveChannel,
    name: String,
    programmes: List<Programme>?,
    favorite: Boolean,
    backTarget: String,
    modifier: Modifier,
) {
    // Example caller passes ChannelPeek.position as the label and the current title as the stay-on
    // target.
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier =
            modifier.padding(32.dp).width(520.dp)
                .clip(shape).background(Palette.panel)
                .border(2.dp, Palette.accent, shape).padding(horizontal = 18.dp, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(channel.icon, null, Modifier.size(88.dp, 54.dp))
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                // Small accent label above the channel title.
                Text(name, color = Palette.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(
                    titled(channel, favorite), color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
                // A null list means the guide was not fetched; an empty list means the channel has
                // no guide.
                if (programmes == null) {
                    // no programme data to show
                } else if (programmes.isEmpty()) {
                    Text("No guide for this channel", color = Palette.dim, fontSize = 12.sp)
                } else {
                    Text(
                        "Now: ${programmes[0].title}", color = Palette.text, fontSize = 13.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    programmes.getOrNull(1)?.let {
                        Text(
                            "Next: ${it.title}", color = Palette.dim, fontSize = 12.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "OK watch  \u00b7  Back stay on $backTarget",
            color = Palette.dim, fontSize = 11.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A right-docked panel of actions for the current channel over the channel list; initial focus
 * goes to the LIVE row when it shows, else to the current channel.
 */
@Composable
private fun ChannelPanel(
    channels: List<LiveChannel>,
    current: LiveChannel,
    onChannelClick: (LiveChannel) -> Unit,
    onReloadClick: () -> Unit,
    onRecordingClick: () -> Unit,
    onClose: () -> Unit,
    restartItem: RestartItem? = null,
    replaying: Boolean = false,
    restartQueued: Boolean = false,
    onRestartClick: () -> Unit = {},
    onCatchUpClick: () -> Unit = {},
    isLiveChannel: Boolean = false,
    lastChannel: LiveChannel? = null,
    onGuideClick: () -> Unit = {},
    captionsOn: Boolean? = null,
    onCaptionsClick: () -> Unit = {},
) {
    // The current channel is the default highlight; the list scrolls so it sits a few rows
    // down rather than at the very top.
    val firstRequester = remember { FocusRequester() }
    val liveRequester = remember { FocusRequester() }
    // A current channel missing from the list counts as index 0.
    val currentIndex = channels.indexOfFirst { it.id == current.id }.coerceAtLeast(0)
    // Scrolls so the current channel sits three rows down. Example: index 10 starts with index 7
    // at the top; indexes below 3 start at the top.
    val listState = rememberLazyListState((currentIndex - 3).coerceAtLeast(0), 0)
    // The catch-up row shows while replaying or on a live channel.
    val showCatchUp = replaying || isLiveChannel
    // A right-docked side panel.
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    // The weighted spacer takes the free width, so the 460 dp column docks at the right edge.
    Spacer(Modifier.weight(1f))
    Column(
        Modifier
            .width(460.dp)
            .fillMaxHeight()
            .background(Palette.panel)
            .padding(24.dp)
            .closeOnBack(onClose),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (showCatchUp) {
            ListItem(
                selected = false,
                onClick = onCatchUpClick,
                modifier = Modifier.focusRequester(liveRequester),
                leadingContent = { Icon(Icons.Filled.SkipNext, contentDescription = null, modifier = Modifier.size(22.dp)) },
                supportingContent = {
                    // Pinned to one line so a long channel title ends in an ellipsis.
                    val prefix = if (replaying) "Leave the recording for " else "Catch up to "
                    Text(prefix + current.title + " live", fontSize = 11.sp, color = Palette.dim, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                headlineContent = { Text("LIVE", fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = Palette.dim) },
            )
        }
        if (lastChannel != null) {
            ListItem(
                selected = false,
                onClick = { onChannelClick(lastChannel) },
                headlineContent = { Text("Last channel  ·  ${lastChannel.title}", fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                supportingContent = { Text("Go back to the previous channel", fontSize = 11.sp, color = Palette.dim) },
                leadingContent = {
                    AsyncImage(model = lastChannel.icon, contentDescription = null,
                        modifier = Modifier.size(44.dp, 28.dp))
                },
            )
        }
        ListItem(
            selected = false,
            onClick = onGuideClick,
            leadingContent = { Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(22.dp)) },
            headlineContent = { Text("Search channels", fontSize = 14.sp) },
            supportingContent = { Text("Jump to or find a channel", fontSize = 11.sp, color = Palette.dim) },
        )
        restartItem?.let { item ->
            val opt = item.option
            // The status line says whether the restart is ready, queued, or still being checked.
            val status = when {
                item.ready -> "Started ${startLabel(opt.start)}  ·  watch it from the beginning"
                restartQueued -> "Started ${startLabel(opt.start)}  ·  starting as soon as it's ready…"
                else -> "Started ${startLabel(opt.start)}  ·  checking catch-up…"
            }
            ListItem(
                selected = false,
                onClick = onRestartClick,
                headlineContent = { Text("Restart ${opt.title}", fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                supportingContent = { Text(status, fontSize = 11.sp, color = Palette.dim, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                leadingContent = { ChannelPanelRestartIcon(item) },
            )
        }
        // The captions row appears only when captions are available.
        if (captionsOn != null) CaptionsItem(captionsOn, onCaptionsClick)
        ListItem(
            selected = false,
            onClick = onReloadClick,
            headlineContent = { Text("Reload ${current.title}", fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            leadingContent = { Icon(Icons.Filled.Refresh, contentDescription = null, modifier = Modifier.size(22.dp)) },
            supportingContent = { Text("R", fontSize = 11.sp, color = Palette.dim) },
        )
        // Recording is only offered when not replaying.
        if (!replaying) ListItem(
            selected = false,
            onClick = onRecordingClick,
            leadingContent = { Icon(Icons.Filled.FiberManualRecord, contentDescription = null, modifier = Modifier.size(22.dp)) },
            headlineContent = { Text("Start recording", fontSize = 14.sp) },
            supportingContent = { Text("Covers ±2 hours from now", fontSize = 11.sp, color = Palette.dim) },
        )
        Spacer(Modifier.height(12.dp))
        Text("Channels", color = Palette.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // Items are keyed by id, so the channel ids in the list need to be unique.
        LazyColumn(state = listState) {
            itemsIndexed(channels, key = { _, it -> it.id }) { index, it ->
                ChannelPanelItem(channels, current, currentIndex, firstRequester, onChannelClick, index, it)
            }
        }
    }
    }
    // After a short delay, focus the catch-up row when it shows, otherwise the channel list.
    LaunchedEffect(Unit) {
        // The short delay gives the rows time to be placed before focus is requested; a failed
        // request is ignored.
        delay(80L)
        val initialFocus = if (showCatchUp) liveRequester else firstRequester
        runCatching { initialFocus.requestFocus() }
    }
}

/** A channel's display title, with a leading accent-coloured star when it is a favorite. */
private fun titled(c: LiveChannel, favorite: Boolean): AnnotatedString = buildAnnotatedString {
    // The star uses the accent colour and the title keeps the caller's colour.
    if (favorite) withStyle(SpanStyle(color = Palette.accent)) { append("★ ") }
    append(c.title)
}

/** Bottom info bar: channel logo + title, programme lines, a restart hint, and playback hints. */
@Composable
private fun InfoBar(channel: LiveChannel, list: List<Programme>?, favorite: Boolean, backup: Boolean, restart: Boolean, controls: Boolean, modifier: Modifier) {
    // Now and next come from the first two guide entries; a null or short list shows fewer lines.
    val story = list
    Row(
        modifier = modifier.padding(32.dp).clip(RoundedCornerShape(12.dp)).background(Palette.panel).padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(model = channel.icon, contentDescription = null, modifier = Modifier.size(72.dp, 44.dp))
        Spacer(Modifier.width(14.dp))
        Column {
            Text(titled(channel, favorite), color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (backup) Text("using a backup copy", color = Palette.dim, fontSize = 11.sp, maxLines = 1)
            story?.firstOrNull()?.let { Text("Now: ${it.title}", color = Palette.text, fontSize = 13.sp, maxLines = 1) }
            story?.getOrNull(1)?.let { Text("Next: ${it.title}", color = Palette.dim, fontSize = 12.sp, maxLines = 1) }
            if (restart) Row(modifier = Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                RestartMark(markSize = 10.dp, color = Palette.accent)
                Spacer(Modifier.width(6.dp))
                Text("Restart this show in the OK menu", color = Palette.dim, fontSize = 11.sp, maxLines = 1)
            }
            if (controls) Text("Play/Pause to pause  ·  Left to rewind", modifier = Modifier.padding(top = 2.dp), color = Palette.dim, fontSize = 11.sp, maxLines = 1)
        }
    }
}

/** A status card centred over the video. */
@Composable
private fun Centered(text: String, kind: NoticeKind = NoticeKind.Urgent) {
    // Fills the screen and centres the card over the video.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        NoticeCard(kind, text)
    }
}

/** The restart row's mark: ready, or still being checked. */
@Composable
private fun ChannelPanelRestartIcon(item: RestartItem) {
    // A ready restart shows the restart mark; otherwise a busy mark.
    if (item.ready) RestartMark(markSize = 22.dp) else NoticeMark(NoticeKind.Busy, dim = 20.dp)
}

/** One channel of the panel's list; the current channel is marked and takes the first focus. */
@Composable
private fun ChannelPanelItem(
    channels: List<LiveChannel>,
    current: LiveChannel,
    currentIndex: Int,
    firstRequester: FocusRequester,
    onChannelClick: (LiveChannel) -> Unit,
    index: Int,
    channel: LiveChannel,
) {
    // The current channel is shown selected in accent; only the row at currentIndex takes the
    // panel's first focus.
    val isCurrent = channel.id == current.id
    ListItem(
        selected = isCurrent,
        onClick = { onChannelClick(channels[index]) },
        modifier = if (index == currentIndex) Modifier.focusRequester(firstRequester) else Modifier,
        leadingContent = { AsyncImage(model = channel.icon, contentDescription = null, modifier = Modifier.size(44.dp, 28.dp)) },
        headlineContent = {
            Text(channel.title, fontSize = 14.sp, color = if (isCurrent) Palette.accent else Palette.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
    )
}
