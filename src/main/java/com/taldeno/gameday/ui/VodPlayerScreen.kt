package com.taldeno.gameday.ui

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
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
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.Episode
import com.taldeno.gameday.data.Http
import com.taldeno.gameday.data.VodCopy
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodTitle
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.tracks.TrackRules
import com.taldeno.gameday.tracks.tracksLine
import com.taldeno.gameday.vod.ContinueRules
import com.taldeno.gameday.vod.CopyRescue
import com.taldeno.gameday.vod.NextUp
import com.taldeno.gameday.vod.ProbeClash

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How long the overlay stays up after a key. */
private const val OVERLAY_MS = 4_000L

/**
 * The VOD player: plays [play] from its start position, keeps the place in the watch history,
 * rescues a copy that won't play with another, offers the next episode, and hands back through
 * [onExit]. [VodPlayerListener] and [VodPlayerKeyHandler] do the work on the states held here.
 */
@Composable
fun VodPlayerScreen(play: VodPlay, model: VodModel, onExit: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val current = remember { mutableStateOf(play) }
    val duration = remember { mutableLongStateOf(play.durationMs) }
    val position = remember { mutableLongStateOf(play.startMs) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf(play.notice?.let { Notice(it) }) }
    val buffering = remember { mutableStateOf(false) }
    val playing = remember { mutableStateOf(false) }
    val hadPlayed = remember { mutableStateOf(false) }
    val reconnecting = remember { mutableStateOf(false) }
    val lowerTried = remember { mutableStateOf(false) }
    val loadNearProbe = remember { mutableStateOf(false) }
    val phoneCard = remember { mutableStateOf(false) }
    val cardDismissed = remember { mutableStateOf(false) }
    val slowCard = remember { mutableStateOf<SlowCard?>(null) }
    val rescuing = remember { mutableStateOf<Job?>(null) }
    val clashTries = remember { mutableIntStateOf(0) }
    val retry = remember { mutableIntStateOf(0) }
    val wantVersionFocus = remember { mutableIntStateOf(0) }
    val wantTracksFocus = remember { mutableIntStateOf(0) }
    val cardLeftMs = remember { mutableLongStateOf(0L) }
    val reconnectAfter = remember { mutableLongStateOf(-1L) }
    val overlayUntil = remember { mutableLongStateOf(SystemClock.uptimeMillis() + OVERLAY_MS) }
    val lineFocused = remember { mutableStateOf(false) }
    val tracks = remember { mutableStateOf(Tracks.EMPTY) }
    val recovery = remember { Recovery() }
    val rescue = remember { CopyRescue() }
    val connections = remember { OneConnection(Http.dataSource(20_000)) }
    val player = remember { ExoPlayer.Builder(context).build() }
    val prefs = remember { TrackPrefsStore.load(context) }
    val exit by rememberUpdatedState(onExit)

    val now = current.value
    val label = "${now.title} ${now.subtitle}"
    val title: VodTitle? = model.titleFor(now.item)
    val onCopy: (VodItem) -> Unit = { model.opened(it) }
    val nextEpisode = now.episode?.let { NextUp.after(now.seasonEpisodes, it) }
    val end = NextUp.end(now.episode, now.seasonEpisodes, now.item.title)
    val cardUp = end is NextUp.End.Next && error.value == null &&
        NextUp.showCard(position.longValue, duration.longValue, cardDismissed.value)
    val rate = rememberRateWatch(player, listOf(now.url, retry.intValue), { connections.bytesRead }, { label })

    fun goNext() = playNext(
        nextEpisode, model, rescue, player, duration, current, notice, recovery, clashTries,
        cardDismissed, cardLeftMs, error, position, reconnectAfter,
    )

    // A copy that failed: another copy of the title if one starts, else the error [still].
    fun rescueNow(dropout: Boolean, still: String?) {
        reconnecting.value = false
        rescuing.value?.cancel()
        rescuing.value = scope.launch {
            val from = current.value.item
            val move = rescue.rescue(title, from, false) { copy ->
                switchTo(model, onCopy, current, player, duration, recovery, clashTries, cardDismissed,
                    cardLeftMs, error, position, reconnectAfter, copy, player.currentPosition)
            }
            YagiLog.i("YagiPlay", "VOD RESCUE ${if (dropout) "dropout" else "failed"}: $move  $label")
            if (move is CopyRescue.Move.GiveUp) error.value = still
            else notice.value = Notice("Playing another copy")
        }
    }

    val rescueNowState = rememberUpdatedState<(Boolean, String?) -> Unit>(::rescueNow)
    val tracksNow = rememberUpdatedState<(Tracks) -> Unit> { t ->
        tracks.value = t
        val (audio, text) = t.infos()
        if (audio.isNotEmpty() || text.isNotEmpty()) {
            val choice = TrackRules.choose(audio, text, prefs, model.trackPick(current.value.item))
            player.trackSelectionParameters = TrackParams.apply(player.trackSelectionParameters, t, choice)
        }
    }
    val endNow = rememberUpdatedState<NextUp.End?>(end)
    val playNextNow = rememberUpdatedState<() -> Unit>(::goNext)
    val exitNow = rememberUpdatedState<(VodItem) -> Unit> { exit() }

    DisposableEffect(player) {
        val listener = VodPlayerListener(
            recovery, player, model, buffering, error, hadPlayed, reconnecting, clashTries, current, duration,
            endNow, playNextNow, exitNow, playing, tracksNow, rate, rescueNowState, loadNearProbe, reconnectAfter,
            retry, connections, rescuing, slowCard, lowerTried, title, scope, rescue, onCopy, cardDismissed,
            cardLeftMs, position, notice,
        )
        player.addListener(listener)
        PlayerTeardown(player, listener, connections, model, duration, current)
    }

    // A new copy or episode starts afresh.
    LaunchedEffect(now.url) { hadPlayed.value = false }
    // Every load: hang up the last connection, wait out any reconnect pause, then play from the
    // kept position.
    LaunchedEffect(now.url, retry.intValue) {
        player.stop()
        val load = connections.begin()
        if (reconnectAfter.longValue >= 0L) {
            delay(reconnectAfter.longValue)
            reconnectAfter.longValue = -1L
        }
        loadNearProbe.value = ProbeClash.shared.nearProbe()
        val p = current.value
        YagiLog.i("YagiPlay", "VOD LOAD ${p.title} ${p.subtitle} at ${position.longValue / 1000} s")
        player.trackSelectionParameters = TrackParams.vod(
            player.trackSelectionParameters, prefs.audioLanguage, prefs.subtitleLanguage, prefs.sdh,
        )
        player.setMediaSource(connections.mediaSource(context, load, MediaItem.fromUri(p.url)), position.longValue)
        player.prepare()
        player.play()
    }
    // The position follows playback, so a reload resumes where it was.
    LaunchedEffect(player) {
        while (true) {
            delay(500L)
            if (player.isPlaying) position.longValue = player.currentPosition
            cardDismissed.value = NextUp.keepDismissed(cardDismissed.value, position.longValue, duration.longValue)
        }
    }
    // The next-up card counts down, then plays the next episode.
    LaunchedEffect(cardUp) {
        if (!cardUp) return@LaunchedEffect
        cardLeftMs.longValue = NextUp.COUNTDOWN_MS
        while (cardLeftMs.longValue > 0) {
            delay(1_000L)
            cardLeftMs.longValue -= 1_000L
        }
        goNext()
    }
    StallWatchdog(player, listOf(now.url, retry.intValue)) { stall ->
        if (!recover(recovery, current, reconnecting, player, error, reconnectAfter, retry, stall)) {
            rescueNow(true, "This title stopped arriving.\nOK to retry, Back to return.")
        }
    }

    val versionLine = versionLabel(title, now.item)
    val (audio, text) = tracks.value.infos()
    val tracksLine = tracksLine(text, audio)
    val keys = VodPlayerKeyHandler(
        cardUp, end, rescue, player, lineFocused.value, versionLine, tracksLine, phoneCard, nextEpisode, model,
        duration, current, notice, recovery, clashTries, cardDismissed, cardLeftMs, error, position,
        reconnectAfter, { exit() }, title, scope, onCopy, rate, slowCard, lowerTried, reconnecting, retry,
        overlayUntil, wantVersionFocus, wantTracksFocus,
    )

    fun back() {
        when {
            phoneCard.value -> phoneCard.value = false
            cardUp -> cardDismissed.value = true
            else -> exit()
        }
    }

    val focus = remember { FocusRequester() }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focus)
            .focusable()
            .onKeyEvent { e ->
                if (e.key == Key.Back || e.key == Key.Escape) {
                    if (e.type == KeyEventType.KeyUp) back()
                    true
                } else keys(e)
            },
    ) {
        AndroidView(
            factory = { ctx -> PlayerView(ctx).also { it.useController = false; it.player = player; it.keepScreenOn = true } },
            modifier = Modifier.fillMaxSize(),
        )
        Column(Modifier.align(Alignment.BottomStart).padding(48.dp)) {
            if (SystemClock.uptimeMillis() < overlayUntil.longValue || !playing.value) {
                Text("${now.title}  ${now.subtitle}", color = Color.White)
                Text("${clock(position.longValue)} / ${clock(duration.longValue)}", color = Color.White)
                versionLine?.let { Text(it, color = Color.White) }
                tracksLine?.let { Text(it, color = Color.White) }
            }
            if (cardUp && end is NextUp.End.Next) {
                Text("Up next: ${NextUp.label(end.episode)} in ${cardLeftMs.longValue / 1000} s  ·  OK to play", color = Color.White)
            }
        }
        error.value?.let { Text(it, color = Color.White, modifier = Modifier.align(Alignment.Center)) }
        if (reconnecting.value) ReconnectingPill()
        notice.value?.let { NoticeOverlay(it) }
    }
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    LaunchedEffect(notice.value) {
        if (notice.value == null || rescue.getUndo() != null) return@LaunchedEffect
        delay(OVERLAY_MS)
        notice.value = null
    }
    NetCheckFor(slowCard.value, { label }) { card ->
        slowCard.value = card
        error.value = card.text(now.title)
    }
    BackHandler { back() }
}

/** Minutes and seconds of [ms]. */
private fun clock(ms: Long): String = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

/** The watch entry of [play] at [positionMs]: a film's own, or the episode's under its series. */
internal fun entry(play: VodPlay, positionMs: Long, durationMs: Long): WatchEntry {
    val ep = play.episode ?: return WatchEntry(
        ContinueRules.filmKey(play.item.id), play.item, ext = play.ext, positionMs = positionMs, durationMs = durationMs,
    )
    return WatchEntry(
        ContinueRules.episodeKey(ep.id), play.item, ep.id, ep.season, ep.number, ep.title, ep.ext, positionMs, durationMs,
    )
}

/** Saves where [player] stands in the current play, once it has a position worth keeping. */
internal fun saveNow(player: ExoPlayer, model: VodModel, duration: MutableLongState, play: MutableState<VodPlay>) {
    val known = player.duration.takeIf { it > 0 && it != C.TIME_UNSET }
    if (known != null) duration.longValue = known
    val pos = player.currentPosition
    if (pos <= 0) return
    model.saveProgress(entry(play.value, pos, duration.longValue))
}

/** Keeps the overlay up for another [OVERLAY_MS]. */
internal fun showOverlay(overlayUntil: MutableLongState) {
    overlayUntil.longValue = SystemClock.uptimeMillis() + OVERLAY_MS
}

internal fun leave(onExit: (VodItem) -> Unit, item: VodItem) = onExit(item)

/** Marks the current episode watched and starts [episode] from its saved place. */
internal fun playNext(
    episode: Episode?, model: VodModel, rescue: CopyRescue, player: ExoPlayer, duration: MutableLongState,
    play: MutableState<VodPlay>, notice: MutableState<Notice?>, recovery: Recovery?, clashTries: MutableIntState,
    cardDismissed: MutableState<Boolean>, cardLeftMs: MutableLongState, error: MutableState<String?>,
    position: MutableLongState, reconnectAfter: MutableLongState,
) {
    val ep = episode ?: return
    val was = play.value
    model.saveProgress(entry(was, duration.longValue, duration.longValue))
    val saved = model.episodeProgress(ep.id)?.takeUnless { it.finished || it.upNext }
    rescue.dropUndo()
    player.stop()
    duration.longValue = ep.durationSecs * 1000L
    position.longValue = saved?.positionMs ?: 0L
    play.value = was.copy(
        title = was.title, subtitle = NextUp.label(ep), url = model.episodeUrl(ep.id, ep.ext), ext = ep.ext,
        startMs = position.longValue, durationMs = duration.longValue, episode = ep, notice = null,
    )
    notice.value = null
    recovery?.reset()
    clashTries.intValue = 0
    cardDismissed.value = false
    cardLeftMs.longValue = 0L
    error.value = null
    reconnectAfter.longValue = -1L
}

/** Moves playback to [copy] at [pos]; false when the copy has nowhere to start. */
internal suspend fun switchTo(
    model: VodModel, onCopy: (VodItem) -> Unit, play: MutableState<VodPlay>, player: ExoPlayer,
    duration: MutableLongState, recovery: Recovery?, clashTries: MutableIntState,
    cardDismissed: MutableState<Boolean>, cardLeftMs: MutableLongState, error: MutableState<String?>,
    position: MutableLongState, reconnectAfter: MutableLongState, copy: VodCopy, pos: Long,
): Boolean {
    val was = play.value
    val start = model.startIn(copy, pos, was.episode?.season, was.episode?.number) ?: return false
    player.stop()
    if (start.durationMs > 0) duration.longValue = start.durationMs
    position.longValue = pos
    play.value = was.copy(
        item = start.item, url = start.url, ext = start.ext, startMs = pos, durationMs = duration.longValue,
        episode = start.episode ?: was.episode, seasonEpisodes = start.seasonEpisodes.ifEmpty { was.seasonEpisodes },
    )
    recovery?.reset()
    clashTries.intValue = 0
    cardDismissed.value = false
    cardLeftMs.longValue = 0L
    error.value = null
    reconnectAfter.longValue = -1L
    onCopy(start.item)
    return true
}

/** Undoes the last step-down: back to the copy it came from, at the same place. */
internal fun goBack(
    rescue: CopyRescue, player: ExoPlayer, title: VodTitle?, scope: CoroutineScope, notice: MutableState<Notice?>,
    model: VodModel, onCopy: (VodItem) -> Unit, play: MutableState<VodPlay>, duration: MutableLongState,
    recovery: Recovery?, clashTries: MutableIntState, cardDismissed: MutableState<Boolean>,
    cardLeftMs: MutableLongState, error: MutableState<String?>, position: MutableLongState,
    reconnectAfter: MutableLongState,
) {
    val back = rescue.goBack() ?: return
    notice.value = null
    val at = player.currentPosition
    scope.launch {
        if (switchTo(model, onCopy, play, player, duration, recovery, clashTries, cardDismissed, cardLeftMs,
                error, position, reconnectAfter, back, at)
        ) {
            title?.let { model.choose(it, back) }
        }
    }
}

/** A reload the viewer asked for: clears the slow state and reconnects at once. */
internal fun reload(
    rate: RateWatch, recovery: Recovery?, slowCard: MutableState<SlowCard?>, lowerTried: MutableState<Boolean>,
    play: MutableState<VodPlay>, player: ExoPlayer, error: MutableState<String?>,
    reconnecting: MutableState<Boolean>, reconnectAfter: MutableLongState, retry: MutableIntState,
) {
    recovery?.manual("${play.value.title} ${play.value.subtitle}")
    rate.patience.reset()
    slowCard.value = null
    lowerTried.value = false
    error.value = null
    reconnecting.value = true
    reconnectAfter.longValue = 0L
    retry.intValue++
}

/** Reconnects after the recovery's back-off; false once its tries are spent. */
internal fun recover(
    recovery: Recovery, play: MutableState<VodPlay>, reconnecting: MutableState<Boolean>, player: ExoPlayer,
    error: MutableState<String?>, reconnectAfter: MutableLongState, retry: MutableIntState, stall: Stall,
): Boolean {
    val wait = recovery.next(stall, "${play.value.title} ${play.value.subtitle}") ?: return false
    error.value = null
    reconnecting.value = true
    reconnectAfter.longValue = wait
    retry.intValue++
    return true
}

/** A load that clashed with a version probe: tries again after the clash back-off. */
internal fun clashRetry(
    hadPlayed: MutableState<Boolean>, loadNearProbe: MutableState<Boolean>, clashTries: MutableIntState,
    player: ExoPlayer, play: MutableState<VodPlay>, error: MutableState<String?>,
    reconnecting: MutableState<Boolean>, reconnectAfter: MutableLongState, retry: MutableIntState,
    e: PlaybackException,
): Boolean {
    if (hadPlayed.value) return false
    val wait = ProbeClash.shared.retryAfter(loadNearProbe.value, e.loadFailure(), clashTries.intValue) ?: return false
    clashTries.intValue++
    error.value = null
    reconnecting.value = true
    reconnectAfter.longValue = wait
    retry.intValue++
    return true
}

/** Nothing arrives from this copy: stop and show the silent card. */
internal fun silentStop(
    recovery: Recovery, player: ExoPlayer, connections: OneConnection, reconnecting: MutableState<Boolean>,
    rescuing: MutableState<Job?>, slowCard: MutableState<SlowCard?>, error: MutableState<String?>,
) {
    recovery.reset()
    reconnecting.value = false
    rescuing.value?.cancel()
    player.stop()
    connections.hangUp()
    slowCard.value = SlowCard.SILENT
    error.value = SlowCard.SILENT.text("")
}

/** The copy is too slow: a lighter copy once, then stop with the slow card. */
internal fun tooSlow(
    recovery: Recovery, rate: RateWatch, player: ExoPlayer, connections: OneConnection,
    lowerTried: MutableState<Boolean>, title: VodTitle?, scope: CoroutineScope, rescuing: MutableState<Job?>,
    play: MutableState<VodPlay>, reconnecting: MutableState<Boolean>, rescue: CopyRescue, model: VodModel,
    onCopy: (VodItem) -> Unit, duration: MutableLongState, clashTries: MutableIntState,
    cardDismissed: MutableState<Boolean>, cardLeftMs: MutableLongState, error: MutableState<String?>,
    position: MutableLongState, reconnectAfter: MutableLongState, notice: MutableState<Notice?>,
    slowCard: MutableState<SlowCard?>, verdict: RateVerdict,
) {
    recovery.reset()
    reconnecting.value = false
    val stop = {
        player.stop()
        connections.hangUp()
        slowCard.value = SlowCard(verdict.window, lowerTried.value)
        error.value = slowCard.value?.text(play.value.title)
    }
    if (lowerTried.value) return stop()
    lowerTried.value = true
    val at = player.currentPosition
    rescuing.value?.cancel()
    rescuing.value = scope.launch {
        val move = rescue.rescue(title, play.value.item, true, true) { copy ->
            switchTo(model, onCopy, play, player, duration, recovery, clashTries, cardDismissed, cardLeftMs,
                error, position, reconnectAfter, copy, at)
        }
        if (move is CopyRescue.Move.StepDown) {
            notice.value = Notice("Too slow: playing ${move.to.name}  ·  OK to go back")
        } else stop()
    }
}
