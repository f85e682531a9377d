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
import com.taldeno.gameday.timeshift.hasPill
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val HOPPER_FIRST_MS = 1_200L

// Preference key marking that the pause Pro line has been shown.
const val PRO_LINE_SHOWN = "pause_pro_line_shown"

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
    hopper: HopperHost = HopperHost(),
    openHopperFirst: Boolean = false,
) {
    val context = LocalContext.current
    val state by model.state.collectAsState()

    // The index is clamped into range. An empty list still fails here, because coerceIn(0, -1)
    // throws.
    var current by remember { mutableStateOf(list[index.coerceIn(0, list.lastIndex)]) }
    // The copy to start with is picked once per screen. The first value is a backup copy, if any,
    // and the second says whether to use HLS.
    val copy = remember { model.startCopy(current.id) }
    var backup by remember { mutableStateOf(copy.first) }
    var hls by remember { mutableStateOf(copy.second) }
    var retry by remember { mutableIntStateOf(0) }
    var connecting by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    var failedAnswer by remember { mutableStateOf<ProviderAnswer?>(null) }
    var connectionBusy by remember { mutableStateOf(false) }
    var providerDown by remember { mutableStateOf<ProviderAnswer?>(null) }
    var slowCard by remember { mutableStateOf<SlowCard?>(null) }
    val lower = remember { LowerOnce<LiveChannel>() }
    var panel by remember { mutableStateOf(false) }
    val recovery = remember { Recovery() }
    var reconnecting by remember { mutableStateOf(false) }
    var slow by remember { mutableStateOf(SlowRetry()) }
    var slowRound by remember { mutableIntStateOf(0) }
    var hadPlayed by remember { mutableStateOf(false) }
    var infoUntil by remember { mutableLongStateOf(0L) }
    var pillUntil by remember { mutableLongStateOf(0L) }
    val hints = showRemoteHints()
    val guide = remember { mutableStateMapOf<Long, List<Programme>>() }
    var notice by remember { mutableStateOf<Notice?>(null) }
    var catchUp by remember { mutableStateOf<CatchUpSession?>(null) }
    var recordingEnded by remember { mutableStateOf(false) }
    // Starts at a quarter of Long's range so the first catch-up load waits nothing. Adding 2000 to
    // it cannot overflow, and the gap computed at 240 comes out far below zero, which is coerced
    // to 0.
    var lastCatchUpLoad by remember { mutableLongStateOf(-4_611_686_018_427_387_904L) }
    // Every stream opened by this screen goes through this one connection holder, so loads can
    // wait for the previous connection to close.
    val connections = remember { OneConnection(Http.dataSource(20_000)) }
    val player = remember {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(context).setDataSourceFactory(TimeshiftRedirects(connections))
            )
            .setLoadControl(LiveShift.loadControl())
            .build()
    }
    val shift = remember { LiveShift(context, player) }
    // Caption state is tied to the playing stream, its format and whether catch-up is on, so it is
    // re-read when any of them changes.
    val captions = rememberLiveCaptions(player, listOf(playing().id, hls, catchUp != null))
    var stoppedPause by remember { mutableStateOf(false) }
    var holdPaused by remember { mutableStateOf(false) }
    var proLine by remember { mutableStateOf(false) }
    var rebuilds by remember { mutableIntStateOf(0) }
    val rate = rememberRateWatch(
        player,
        listOf(playing().id, hls, retry, catchUp?.request, catchUp?.form),
        { connections.bytesRead + shift.recordedBytes },
        { current.title },
    )
    var reconnectAfter by remember { mutableLongStateOf(-1L) }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    connecting = false
                    hadPlayed = true
                    reconnecting = false
                    recovery.ready(current.title)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                failed = true
            }
        }
        player.addListener(listener)
        // The listener is removed before release, so no callback reaches state that is being torn
        // down. The recorder stops before the player it feeds is released.
        onDispose {
            player.removeListener(listener)
            shift.stop()
            player.release()
        }
    }

    // A restart requested at launch holds back the live load until it has been tried.
    var startPending by remember { mutableStateOf(startRestart != null && catchUpAccess != null) }

    // Loads the current channel, or the open catch-up session.
    LaunchedEffect(playing().id, hls, retry, catchUp?.let { it.request to it.form }, startPending) {
        // A launch-time restart is still being tried. Loading live now would start a stream that
        // the restart replaces at once. Clearing startPending at 415 restarts this effect.
        if (startPending) return@LaunchedEffect
        failed = false
        failedAnswer = null
        connectionBusy = false
        providerDown = null
        if (!slow.active) slowCard = null
        hadPlayed = false
        recordingEnded = false
        stoppedPause = false
        holdPaused = false
        // The order matters. The player stops and a new connection round begins before the shift
        // recorder stops. The load then waits for the old connections, the recorder and any other
        // player to let go, so two streams are never open together.
        player.stop()
        val begin = connections.begin()
        shift.stop()
        delay(Zap.settleNow())
        connections.awaitClosed()
        shift.awaitHangUp()
        PlayerHandoff.await()
        // A reconnect can ask for a pause before the next load. It is used once and then reset to
        // -1, which means no extra wait.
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
            // Prefers the HLS address when HLS is chosen, falling back to the TS address and then
            // to an empty string.
            val url = urls.live(channel.id, hls) ?: urls.live(channel.id, false) ?: ""
            // A URL can be HLS even when hls is false, so the format is also read from the address
            // itself.
            val isHls = hls || StreamForm.isHls(url)
            Pro.load(context)
            val pro = Pro.isUnlockedNow()
            val shiftOn = ShiftPrefs.enabled(context)
            // The time-shift buffer only records TS streams, and only with Pro and the preference
            // on. Any other case passes 0, so no bytes are recorded.
            val maxBytes = if (!isHls && pro && shiftOn) shift.maxBytes() else 0L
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
            // The buffer was not used or did not start, so the player reads the stream directly
            // through the shared connection round.
            if (!buffered) {
                shift.notePlainLoad(current.title, true)
                player.setMediaSource(connections.mediaSource(context, begin, MediaItem.fromUri(url)))
            }
        } else {
            // Catch-up loads are spaced at least 2 s apart. If the last one began at uptime 10_000
            // and this one starts at 11_200, it waits 800 ms first.
            delay((lastCatchUpLoad + 2000L - SystemClock.uptimeMillis()).coerceAtLeast(0L))
            lastCatchUpLoad = SystemClock.uptimeMillis()
            YagiLog.i("YagiPlay", session.logLine(hls))
            shift.notePlainLoad(current.title, false)
            // Catch-up starts at the session's requested offset rather than at the start of the
            // recording.
            player.setMediaSource(
                connections.mediaSource(context, begin, MediaItem.fromUri(session.url(creds, hls))),
                session.request.offsetMs,
            )
        }
        Playback.started()
        player.prepare()
        player.playWhenReady = true
        // The info bar stays up for 5 s after each load.
        infoUntil = SystemClock.uptimeMillis() + 5000
        // Refreshes now/next for the channel being watched on every load.
        guide[current.id] = model.nowNext(current.id)
    }

    // A live channel that has played steadily for half a minute is reported as playing well.
    LaunchedEffect(playing().id, hls, retry, catchUp == null) {
        if (catchUp != null) return@LaunchedEffect
        delay(30_000L)
        // Checked again after the 30 s wait. A failure, a slow-retry run, a catch-up session or a
        // lowered copy in that time means nothing is reported.
        if (player.playbackState == Player.STATE_READY && !failed && !slow.active && catchUp == null && !lower.played) {
            model.playedWell(current.id, playing().id, hls)
        }
    }

    val host by rememberUpdatedState(hopper)

    LaunchedEffect(current.id) {
        // A new channel starts with a clean recovery, slow-retry and patience state. It counts as
        // watched only after 10 s on it.
        recovery.reset()
        slow = slow.off(current.title, "channel change")
        lower.reset()
        rate.patience.reset()
        delay(10_000L)
        model.markWatched(current.id)
        host.watched(HopperItems.slotOf(current))
    }

    LaunchedEffect(notice) {
        if (notice != null) {
            delay(5_000L)
            notice = null
        }
    }

    var peek by remember(list) { mutableStateOf<Peek?>(null) }

    LaunchedEffect(peek) {
        val shown = peek ?: return@LaunchedEffect
        delay((shown.commitAt - SystemClock.uptimeMillis()).coerceAtLeast(0L))
        // The peek commits once its due time passes, even if no key arrives.
        applyPeek(ChannelPeek.idle(peek, currentIndex(), SystemClock.uptimeMillis()), shown.movedAt)
    }

    val scope = rememberCoroutineScope()
    val asking = remember { mutableSetOf<Long>() }
    var lastGuideAsk by remember { mutableStateOf<Long?>(null) }

    // Fetches the guide for the peeked channel once the peek has settled.
    LaunchedEffect(peek) {
        val shown = peek ?: return@LaunchedEffect
        val channel = list.getOrNull(shown.index) ?: return@LaunchedEffect
        // At most one guide request runs per channel. The finally block frees the slot on success,
        // failure or cancellation.
        if (channel.id in asking) return@LaunchedEffect
        // Guide requests are spread out relative to the previous ask, so fast scrolling does not
        // send one for every channel passed.
        delay((ChannelPeek.guideAt(shown, lastGuideAsk) - SystemClock.uptimeMillis()).coerceAtLeast(0L))
        lastGuideAsk = SystemClock.uptimeMillis()
        asking.add(channel.id)
        scope.launch {
            try {
                guide[channel.id] = model.nowNext(channel.id)
            } finally {
                asking.remove(channel.id)
            }
        }
    }

    var zone by remember { mutableStateOf<ZoneId?>(null) }
    var zoneState by remember { mutableStateOf(ZoneState.UNKNOWN) }
    var restartWanted by remember { mutableStateOf(false) }

    val archive = if (catchUpAccess != null) model.archiveCopyFor(current.id, playing().id) else null
    val showNow = showNowFor(archive)
    val restartCheck = CatchUp.restartCheck(archive, showNow, Instant.now())

    LaunchedEffect(panel) {
        if (!panel) restartWanted = false
        if (panel && catchUp == null) {
            logRestartCheck(archive, showNow, restartCheck)
            val access = catchUpAccess ?: return@LaunchedEffect
            val channel = archive ?: return@LaunchedEffect
            // The archive copy's guide is fetched only when the current channel has none and the
            // archive copy is a different channel not already asked for.
            if (guide[current.id].isNullOrEmpty() && channel.id != current.id && !guide.containsKey(channel.id)) {
                scope.launch { guide[channel.id] = model.nowNext(channel.id) }
            }
            // FETCHING keeps the time zone from being requested twice while the panel opens and
            // closes.
            if (zoneState != ZoneState.KNOWN && zoneState != ZoneState.FETCHING) {
                zoneState = ZoneState.FETCHING
                scope.launch {
                    val found = try {
                        access.zone()
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so it ends the coroutine. Any other error
                        // counts as having no time zone.
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                    zone = found
                    zoneState = if (found != null) ZoneState.KNOWN else ZoneState.NONE
                    // A restart the user already asked for cannot happen without a zone. It is
                    // dropped with a notice instead of waiting forever.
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
        // Only acts once the zone has settled, either as known or as known to be missing.
        if (zoneState != ZoneState.KNOWN && zoneState != ZoneState.NONE) return@LaunchedEffect
        if (zoneState == ZoneState.KNOWN) {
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

    // The restart option exists only on live playback.
    val restartItem = if (catchUp == null) CatchUp.restartItem(restartCheck, zoneState) else null
    val readyRestart = restartItem?.takeIf { it.ready }?.option

    // A restart pressed before it was ready runs here as soon as it becomes ready.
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

    LaunchedEffect(Unit) {
        val option = startRestart ?: return@LaunchedEffect
        val access = catchUpAccess ?: return@LaunchedEffect
        // The restart requested at launch runs only once and only while the live load is still
        // held back.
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
        // Cleared on every path, including failure, so the held-back live load then runs.
        startPending = false
    }

    // Commits a catch-up cursor move once the key presses have paused.
    LaunchedEffect(catchUp?.cursor?.lastPressAt) {
        val waiting = catchUp ?: return@LaunchedEffect
        // Nothing is committed unless a cursor move is still pending.
        if (waiting.cursor.pendingFrom == null) return@LaunchedEffect
        delay((waiting.cursor.dueAt() - SystemClock.uptimeMillis()).coerceAtLeast(0L))
        // catchUp is read again after the wait because the session may have ended or changed.
        val session = catchUp ?: return@LaunchedEffect
        when (val move = session.cursor.commit(Instant.now(), SystemClock.uptimeMillis())) {
            is CursorMove.Seek -> {
                YagiLog.i("YagiPlay", "CATCHUP SEEK ch=${session.streamId} to=+${CatchUp.clock(move.playedMs)}")
                recovery.reset()
                recordingEnded = false
                holdPaused = false
                catchUp = session.copy(cursor = move.cursor)
                player.seekTo(move.playedMs)
                // A seek alone does not restart an idle player after an error. It has to be
                // prepared again.
                if (player.playbackState == Player.STATE_IDLE) {
                    failed = false
                    connectionBusy = false
                    slow = slow.off(current.title, "seek")
                    player.prepare()
                }
                player.playWhenReady = true
            }
            is CursorMove.Load -> {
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

    val uiPrefs = remember { Profiles.ui(context) }
    val hasPill by remember { derivedStateOf { hasPill(shift, pausedKind(), proLine) } }
    val hop = remember { HopperRemote() }
    val pausedNow = pausedKind()
    var dimmed by remember { mutableStateOf(false) }

    // The screen dims only after 120 s in one pause. Any change of pause kind resets the dimming.
    LaunchedEffect(pausedNow) {
        dimmed = false
        if (pausedNow == null) return@LaunchedEffect
        val since = SystemClock.uptimeMillis()
        delay(120_000L)
        dimmed = PausePolicy.dimmed(SystemClock.uptimeMillis() - since)
    }

    val keepScreenOn = PausePolicy.keepScreenOn(pausedNow, shift.full)
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    var stoppedInBackground by remember { mutableStateOf(false) }

    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    // The stream is dropped when the app goes to the background. On return,
                    // bumping retry restarts the load effect.
                    stoppedInBackground = true
                    player.stop()
                    shift.stop()
                }
                Lifecycle.Event.ON_START -> if (stoppedInBackground) {
                    stoppedInBackground = false
                    retry++
                }
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    val backChip = rememberBackChip(hopper, currentKey())
    val nudges = remember { NudgeHolder() }

    LaunchedEffect(Unit) {
        if (!openHopperFirst) return@LaunchedEffect
        delay(HOPPER_FIRST_MS)
        openHopper(byKey = false)
    }

    PlayerOnPhone(host.route, NowPlaying(currentKey()), ::phoneHop, ::phoneItem)

    // Reset on each channel change, so nudges count time from when this channel started.
    val since = remember(current.id) { System.currentTimeMillis() }
    HopperNudges(
        hopper,
        nudges,
        currentKey(),
        false,
        Watching.CHANNEL,
        hop.anyUp || panel || peek != null,
        pausedKind() != null || catchUp != null || shift.active && shift.behindNow() > 60_000L,
        since,
        { id: Long, _: Boolean -> model.channels(listOf(id)).firstOrNull()?.let { switchTo(it) } },
    )

    // Play/pause held past its timeout.
    LaunchedEffect(hop.pp.holdAt) {
        val holdAt = hop.pp.holdAt ?: return@LaunchedEffect
        delay((holdAt - SystemClock.uptimeMillis()).coerceAtLeast(0L))
        // The timeout decides the held action. With the panel open, the hold is discarded and the
        // key state is reset.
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
        val holdAt = hop.ok.holdAt ?: return@LaunchedEffect
        delay((holdAt - SystemClock.uptimeMillis()).coerceAtLeast(0L))
        val step = hop.ok.timeout(SystemClock.uptimeMillis())
        hop.ok = step.key
        // With the panel open, a held OK is dropped rather than opening the quick menu.
        if (panel) {
            hop.ok = HoldKey()
            return@LaunchedEffect
        }
        if (step.action == HoldKey.Action.HOLD) openQuick()
    }

    LaunchedEffect(hopper.items, hopper.history) {
        hop.follow(hopper, hopper.backTarget() != null)
    }
    HopperIdle(hop)

    val nowOn = { id: Long -> guide[id]?.firstOrNull()?.title ?: hopper.nowOn(id) }

    val previous = remember(state.recents, current.id) {
        model.channels(state.recents.filter { it != current.id }.take(1)).firstOrNull()
    }
    val favorites = remember(state.favorites, state.lineup) {
        model.rows(TvSource.Favorites, state).map { it.forPlayer() }
    }
    var typed by remember { mutableStateOf("") }
    var typedAt by remember { mutableLongStateOf(0L) }

    // Typed digits jump sooner when no further digit could change the pick.
    LaunchedEffect(typed, typedAt) {
        if (typed.isEmpty()) return@LaunchedEffect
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

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                when (event.key) {
                    // Back and Escape are consumed here so they leave the player instead of
                    // reaching views underneath.
                    Key.Back, Key.Escape -> { onExit(); true }
                    else -> false
                }
            },
    ) {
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
                showCaptions(it, captions.on)
            },
        )
        DimOverFrame(dimmed)

        // The watchdog restarts on any of these changes. rebuilds is among them, so each rebuild
        // it triggers also restarts it.
        StallWatchdog(
            player,
            listOf(
                playing().id, hls, retry, catchUp?.request, catchUp?.form,
                shift.segments, rebuilds, slowRound,
            ),
            kind = streamKind(catchUp != null),
        ) { stall ->
            rebuilds++
            if (shift.active) bufferRecover(stall) else reload()
        }

        NetCheckFor(slowCard, { current.title }, { slowCard = it })

        SlowRetryRunner(
            player,
            slow,
            { current.title },
            ::startTry,
            {
                // A new slow-retry round resets patience and hides the network card.
                slowRound++
                rate.patience.reset()
                slowCard = null
            },
            ::retryFailed,
            {
                slow = slow.off(current.title, "recovered")
                recovery.ready(current.title)
            },
        )

        val replay = catchUp != null
        // Only the first matching state is shown. A device conflict outranks every error, and
        // connecting comes last.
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

        // Notices are held back while the reconnecting pill is up.
        val shownNotice = notice?.takeIf { !reconnecting }
        if (shownNotice != null) {
            NoticeOverlay(shownNotice)
        }

        // Ticks while the info bar or the pill is up, so they hide on time.
        var now by remember { mutableLongStateOf(SystemClock.uptimeMillis()) }
        LaunchedEffect(infoUntil, pillUntil) {
            val until = maxOf(infoUntil, pillUntil)
            // Ticks every 500 ms until the later of the two deadlines. After that it stops, so an
            // idle screen does not recompose.
            while (SystemClock.uptimeMillis() < until) {
                now = SystemClock.uptimeMillis()
                delay(500L)
            }
            now = SystemClock.uptimeMillis()
        }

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

        // Overlays that show status need the screen free of the hopper, quick menu, phone card,
        // panel and peek.
        val clear = !hop.open && hop.quick == null && hop.phone == null && !panel && peek == null
        val ticker = hopper.ticker.shows(false) && clear && notice == null && catchUp == null && typed.isEmpty()
        val top = if (ticker) TICKER_INSET else 0.dp
        val info = now < infoUntil && clear
        val session = catchUp
        val paused = pausedKind()
        // The live-shift pill is only for live playback. It shows during its own window or while
        // the info bar is up.
        val pill = session == null && clear && (ShiftPolicy.pillUp(paused, now, pillUntil) || info) && hasPill

        if (info && session != null) {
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
                label = hopper::label,
                sets = hop.sets?.let { hopper.sets to it.at },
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
                    // Asks the model for another copy. Changing backup or hls restarts the load
                    // with it.
                    val other = model.startCopy(current.id)
                    backup = other.first
                    hls = other.second
                },
                { panel = false },
                restartItem,
                replay,
                restartWanted,
                {
                    if (restartItem != null) {
                        if (restartItem.ready) {
                            restartShow(restartItem.option)
                        } else {
                            restartWanted = true
                        }
                    }
                },
                {
                    // The live-shift recorder is stopped only on live playback, because catch-up
                    // does not use it.
                    if (catchUp == null) shift.stop()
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
        if (panel) return@LaunchedEffect
        // Waits briefly so the panel's focus has gone. The request can fail if the node is not
        // attached yet, which is ignored.
        delay(50L)
        runCatching { focusRequester.requestFocus() }
    }

    BackHandler(onBack = onExit)
}
