/*
 * A composable player screen, plus top-level helpers, that keeps every piece of playback state in
 * remembered holders and hands those holders by reference to a listener, a key handler and the
 * functions below. One LaunchedEffect keyed on the play's URL and a retry counter performs every
 * load. Recovery paths such as recover, clashRetry and reload therefore never call the player to
 * load; they set a reconnect pause and bump the counter. Copy and episode changes go through
 * switchTo and playNext, which replace the current play and reset the retry state, and the new URL
 * starts a fresh load. A change in the listed tracks runs onTracksChanged to apply the audio and
 * text choice, and saveNow with entry keeps the watch position.
 */
package com.taldeno.gameday.ui

import android.content.Context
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
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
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
import com.taldeno.gameday.tracks.TrackChoice
import com.taldeno.gameday.tracks.TrackKey
import com.taldeno.gameday.tracks.TrackPick
import com.taldeno.gameday.tracks.TrackPrefs
import com.taldeno.gameday.tracks.TrackRules
import com.taldeno.gameday.tracks.own.FilmKey
import com.taldeno.gameday.tracks.own.OwnSubsDesk
import com.taldeno.gameday.tracks.translate.CueTap
import com.taldeno.gameday.tracks.translate.TranslateOffer
import com.taldeno.gameday.tracks.translate.TranslateRules
import com.taldeno.gameday.tracks.translate.TranslatedSubs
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
 * With [desk], the viewer's own subtitle files sent from a phone show over the film.
 */
@Composable
fun VodPlayerScreen(play: VodPlay, model: VodModel, onExit: () -> Unit, desk: OwnSubsDesk? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The play on screen; playNext and switchTo replace it whole, and its URL keys the load
    // effect, so replacing it reloads.
    val current = remember { mutableStateOf(play) }
    val duration = remember { mutableLongStateOf(play.durationMs) }
    // Seek point for every load: it starts at the play's start and follows playback, so a retry or
    // copy change resumes where the viewer was.
    val position = remember { mutableLongStateOf(play.startMs) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf(play.notice?.let { Notice(it) }) }
    val buffering = remember { mutableStateOf(false) }
    val playing = remember { mutableStateOf(false) }
    // Cleared on every new URL; clashRetry gives up once this is true.
    val hadPlayed = remember { mutableStateOf(false) }
    val reconnecting = remember { mutableStateOf(false) }
    val lowerTried = remember { mutableStateOf(false) }
    // Sampled from ProbeClash at each load so clashRetry judges the failure of that same load.
    val loadNearProbe = remember { mutableStateOf(false) }
    // Only VodPlayerKeyHandler closes it: no line of the player opens the phone card.
    val phoneCard = remember { mutableStateOf(false) }
    val cardDismissed = remember { mutableStateOf(false) }
    val slowCard = remember { mutableStateOf<SlowCard?>(null) }
    // The running rescue, kept so a new rescue, silentStop or tooSlow can cancel it before acting.
    val rescuing = remember { mutableStateOf<Job?>(null) }
    // Counts retries after probe clashes; every copy or episode change puts it back to 0.
    val clashTries = remember { mutableIntStateOf(0) }
    // Used only as a key: bumping it relaunches the load effect and the stall and rate watches on
    // the same URL.
    val retry = remember { mutableIntStateOf(0) }
    // Each increment asks for focus on the version line; the starting 0 requests nothing.
    val wantVersionFocus = remember { mutableIntStateOf(0) }
    val wantTracksFocus = remember { mutableIntStateOf(0) }
    val cardLeftMs = remember { mutableLongStateOf(0L) }
    // Pause in milliseconds before the next load sets its media; -1 means no pause and 0 means
    // reconnect at once.
    val reconnectAfter = remember { mutableLongStateOf(-1L) }
    // Uptime deadline for the overlay, so it shows for OVERLAY_MS when the screen opens.
    val overlayUntil = remember { mutableLongStateOf(SystemClock.uptimeMillis() + OVERLAY_MS) }
    val lineFocused = remember { mutableStateOf(false) }
    val tracks = remember { mutableStateOf(Tracks.EMPTY) }
    val sheetOpen = remember { mutableStateOf(false) }
    val copyState = remember { mutableStateOf<VodCopy?>(null) }
    // Indexes into the listed text and audio tracks of the applied choice; -1 when none.
    val textIndex = remember { mutableIntStateOf(-1) }
    val audioIndex = remember { mutableIntStateOf(-1) }
    // A text track picked in the sheet, held by index until the next track listing applies it.
    val pendingText = remember { mutableIntStateOf(-1) }
    val tracksStatus = remember { mutableStateOf<String?>(null) }
    val tap = remember { CueTap() }
    // A failure to read which translations are ready leaves an empty list, so the screen still
    // opens.
    val subs = rememberTranslatedSubs(tap, remember { runCatching { TranslatedSubs.ready(context) }.getOrDefault(emptyList()) })
    val recovery = remember { Recovery() }
    val rescue = remember { CopyRescue() }
    val connections = remember { OneConnection(Http.dataSource(20_000)) }
    // One player for the screen's whole life; remember keeps the same instance across
    // recompositions.
    val player = remember { ExoPlayer.Builder(context).build() }
    val prefs = remember { TrackPrefsStore.load(context) }
    // Effects and listeners created once call through this, so they always reach the latest
    // onExit.
    val exit by rememberUpdatedState(onExit)

    val now = current.value
    // Used in logs, the rate watch and recovery messages.
    val label = "${now.title} ${now.subtitle}"
    val title: VodTitle? = model.titleFor(now.item)
    // Runs after each composition, so copyState follows the current item; it is null when the
    // model has no title for it.
    SideEffect { copyState.value = title?.copyOf(now.item) }
    // A stable identity object, given both to openOwnSubs and to the disposer for this screen.
    val ownOwner = remember { Any() }
    // Keyed on the URL, so a new copy or episode disposes the old own-subtitle session and opens
    // one for the new film key.
    DisposableEffect(desk, now.url) {
        val ep = now.episode
        // A film is keyed by item id, title and year; an episode adds its id, season, number and
        // title.
        val film = if (ep == null) FilmKey.movie(now.item.id, now.item.title, now.item.year)
            else FilmKey.episode(ep.id, now.item.title, now.item.year, ep.season, ep.number, ep.title)
        desk?.let { openOwnSubs(it, ownOwner, film, current) }
        OwnSubsDisposer(desk, ownOwner)
    }
    // Null whenever desk is null; collecting recomposes the screen when the desk's state changes.
    val own = desk?.state?.collectAsState()?.value
    val onCopy: (VodItem) -> Unit = { model.opened(it) }
    val nextEpisode = now.episode?.let { NextUp.after(now.seasonEpisodes, it) }
    val end = NextUp.end(now.episode, now.seasonEpisodes, now.item.title)
    // The card needs a next episode, no error, and NextUp's position check against duration and
    // dismissal.
    val cardUp = end is NextUp.End.Next && error.value == null &&
        NextUp.showCard(position.longValue, duration.longValue, cardDismissed.value)
    // Keyed on URL and retry, so each load is measured afresh; bytes and label are read lazily at
    // each sample.
    val rate = rememberRateWatch(player, listOf(now.url, retry.intValue), { connections.bytesRead }, { label })

    // A local function, so it picks up the nextEpisode of the composition that calls it.
    fun goNext() = playNext(
        nextEpisode, model, rescue, player, duration, current, notice, recovery, clashTries,
        cardDismissed, cardLeftMs, error, position, reconnectAfter,
    )

    // A copy that failed: another copy of the title if one starts, else the error [still].
    fun rescueNow(dropout: Boolean, still: String?) {
        // The copy is being changed rather than reconnected, so the reconnecting pill goes away.
        reconnecting.value = false
        // Only one rescue runs at a time: an earlier one is cancelled before the new one launches.
        rescuing.value?.cancel()
        rescuing.value = scope.launch {
            // The item is read inside the coroutine, so the rescue starts from the copy current at
            // launch.
            val from = current.value.item
            val move = rescue.rescue(title, from, false) { copy ->
                moveCopy(copy, player.currentPosition, model, onCopy, current, player, duration, recovery, clashTries,
                    cardDismissed, cardLeftMs, error, position, reconnectAfter)
            }
            YagiLog.i("YagiPlay", "VOD RESCUE ${if (dropout) "dropout" else "failed"}: $move  $label")
            // GiveUp shows the caller's message as the error; any other move only posts a notice.
            if (move is CopyRescue.Move.GiveUp) error.value = still
            else notice.value = Notice("Playing another copy")
        }
    }

    // The listener is built once, so it reaches the latest rescueNow, which captures the current
    // title and label, through this wrapper.
    val rescueNowState = rememberUpdatedState<(Boolean, String?) -> Unit>(::rescueNow)
    // Rebuilt every composition with current holders; the translate flag is true only when the
    // prefs name a target language.
    val trackChange = TrackChangeHandler(
        tap, prefs, player, subs, sheetOpen, copyState, textIndex, audioIndex, model, prefs.translateTo != null,
        tracksStatus, context, scope, pendingText,
    )
    // Keeps the listed tracks for the overlay and the sheet, then runs the track choice.
    val tracksNow = rememberUpdatedState<(Tracks) -> Unit> { t -> tracks.value = t; trackChange(t) }
    val endNow = rememberUpdatedState<NextUp.End?>(end)
    val playNextNow = rememberUpdatedState<() -> Unit>(::goNext)
    // The listener's exit ignores the item it passes.
    val exitNow = rememberUpdatedState<(VodItem) -> Unit> { exit() }

    // The player never changes, so the listener is added once and reads fresh values through the
    // holders and updated-state wrappers.
    DisposableEffect(player) {
        val listener = VodPlayerListener(
            recovery, player, model, buffering, error, hadPlayed, reconnecting, clashTries, current, duration,
            endNow, playNextNow, exitNow, playing, tracksNow, rate, rescueNowState, loadNearProbe, reconnectAfter,
            retry, connections, rescuing, slowCard, lowerTried, title, scope, rescue, onCopy, cardDismissed,
            cardLeftMs, position, notice,
        )
        player.addListener(listener)
        // The returned object is this effect's dispose result.
        PlayerTeardown(player, listener, connections, model, duration, current)
    }

    // A new copy or episode starts afresh.
    LaunchedEffect(now.url) { hadPlayed.value = false }
    // Every load: hang up the last connection, wait out any reconnect pause, then play from the
    // kept position.
    LaunchedEffect(now.url, retry.intValue) {
        // Stopping first keeps the old media from playing while a reconnect pause runs.
        player.stop()
        // The handle for this load goes to mediaSource below.
        val load = connections.begin()
        // Example: recover sets 3000, so this load waits 3 s and then clears the pause to -1. A
        // retry during the wait cancels this coroutine, and the new launch waits again.
        if (reconnectAfter.longValue >= 0L) {
            delay(reconnectAfter.longValue)
            reconnectAfter.longValue = -1L
        }
        loadNearProbe.value = ProbeClash.shared.nearProbe()
        val p = current.value
        YagiLog.i("YagiPlay", "VOD LOAD ${p.title} ${p.subtitle} at ${position.longValue / 1000} s")
        // Preferred languages are applied before media is set; onTracksChanged refines the choice
        // once tracks are listed.
        player.trackSelectionParameters = TrackParams.vod(
            player.trackSelectionParameters, prefs.audioLanguage, prefs.subtitleLanguage, prefs.sdh,
        )
        subs.newLoad(p.url)
        // The start position is the kept position, so every reload resumes there.
        player.setMediaSource(connections.mediaSource(context, load, MediaItem.fromUri(p.url), tap), position.longValue)
        player.prepare()
        player.play()
    }
    // The position follows playback, so a reload resumes where it was.
    LaunchedEffect(player) {
        // Runs for the screen's whole life and samples every 500 ms.
        while (true) {
            delay(500L)
            // Only while playing, so a paused, buffering or stopped player never moves the kept
            // position.
            if (player.isPlaying) position.longValue = player.currentPosition
            // Dismissal is re-checked on each tick against the current position and duration.
            cardDismissed.value = NextUp.keepDismissed(cardDismissed.value, position.longValue, duration.longValue)
        }
    }
    // The next-up card counts down, then plays the next episode.
    LaunchedEffect(cardUp) {
        // When cardUp turns false because of a dismissal, an error or a new play, the effect is
        // cancelled, so goNext never runs from a dismissed card.
        if (!cardUp) return@LaunchedEffect
        cardLeftMs.longValue = NextUp.COUNTDOWN_MS
        // Counts down in 1 s steps, so a countdown of N seconds takes N ticks before goNext.
        while (cardLeftMs.longValue > 0) {
            delay(1_000L)
            cardLeftMs.longValue -= 1_000L
        }
        goNext()
    }
    // On a stall, recover tries a reconnect first; once its tries are spent, rescueNow looks for
    // another copy and marks the stall as a dropout.
    StallWatchdog(player, listOf(now.url, retry.intValue)) { stall ->
        if (!recover(recovery, current, reconnecting, player, error, reconnectAfter, retry, stall)) {
            rescueNow(true, "This title stopped arriving.\nOK to retry, Back to return.")
        }
    }

    // Shown only when the title reports a choice of copies.
    val versionLine = title?.takeIf { it.hasChoice }?.let { versionLabel(it, now.item) }
    val (audio, text) = tracks.value.infos()
    val tracksLine = tracksStatus.value
    // Rebuilt on each composition with current values such as cardUp and the focused line.
    val keys = VodPlayerKeyHandler(
        cardUp, end, rescue, player, lineFocused.value, versionLine, tracksLine, phoneCard, nextEpisode, model,
        duration, current, notice, recovery, clashTries, cardDismissed, cardLeftMs, error, position,
        reconnectAfter, { exit() }, title, scope, onCopy, rate, slowCard, lowerTried, reconnecting, retry,
        overlayUntil, wantVersionFocus, wantTracksFocus,
    )

    // Back first dismisses a showing next-up card; only when no card is up does it leave.
    fun back() {
        when {
            cardUp -> cardDismissed.value = true
            else -> exit()
        }
    }

    val focus = remember { FocusRequester() }
    val versionFocus = remember { FocusRequester() }
    val tracksFocus = remember { FocusRequester() }
    // A requester whose node is not in composition, such as one on a hidden overlay line, throws;
    // runCatching drops that.
    LaunchedEffect(wantVersionFocus.intValue) { if (wantVersionFocus.intValue > 0) runCatching { versionFocus.requestFocus() } }
    LaunchedEffect(wantTracksFocus.intValue) { if (wantTracksFocus.intValue > 0) runCatching { tracksFocus.requestFocus() } }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focus)
            .focusable()
            .onKeyEvent { e ->
                if (e.key == Key.Back || e.key == Key.Escape) {
                    // Both key down and key up are consumed, but back acts only on key up, so one
                    // press runs once.
                    if (e.type == KeyEventType.KeyUp) back()
                    true
                } else keys(e)
            },
    ) {
        // The built-in controller is off, so this screen's overlay and key handler are the only
        // controls; the screen stays on while it shows.
        AndroidView(
            factory = { ctx -> PlayerView(ctx).also { it.useController = false; it.player = player; it.keepScreenOn = true } },
            modifier = Modifier.fillMaxSize(),
        )
        Column(Modifier.align(Alignment.BottomStart).padding(48.dp)) {
            // The clock is read during composition, not observed; position ticks recompose this
            // while playing, so the overlay hides shortly after its deadline.
            if (SystemClock.uptimeMillis() < overlayUntil.longValue || !playing.value || lineFocused.value) {
                Text("${now.title}  ${now.subtitle}", color = Color.White)
                Text("${clock(position.longValue)} / ${clock(duration.longValue)}", color = Color.White)
                // Picking a copy moves there at the player's current position.
                VersionChip(
                    model, now.item, lineModifier(lineFocused).focusRequester(versionFocus), now.episode,
                ) { copy -> scope.launch { moveCopy(copy, player.currentPosition, model, onCopy, current, player, duration,
                    recovery, clashTries, cardDismissed, cardLeftMs, error, position, reconnectAfter) } }
                tracksLine?.let {
                    Text(it, color = Color.White, modifier = lineModifier(lineFocused).focusRequester(tracksFocus)
                        .onKeyEvent { e ->
                            val ok = e.key == Key.DirectionCenter || e.key == Key.Enter
                            // OK opens the sheet on key up; both key edges are consumed so the
                            // press does not reach the screen's handler.
                            if (ok && e.type == KeyEventType.KeyUp) sheetOpen.value = true
                            ok
                        })
                }
            }
            // The type check repeats so that end's episode can be read.
            if (cardUp && end is NextUp.End.Next) {
                Text("Up next: ${NextUp.label(end.episode)} in ${cardLeftMs.longValue / 1000} s  ·  OK to play", color = Color.White)
            }
        }
        // The subtitle layers are told whether the overlay is up.
        TranslatedSubtitleLayer(player, subs, prefs, SystemClock.uptimeMillis() < overlayUntil.longValue)
        own?.let { OwnSubtitleLayer(player, it, prefs, SystemClock.uptimeMillis() < overlayUntil.longValue) }
        error.value?.let { Text(it, color = Color.White, modifier = Modifier.align(Alignment.Center)) }
        // The signal shows only while buffering with no error on screen.
        if (buffering.value && error.value == null) FindingSignal(now.title, Modifier.align(Alignment.Center))
        if (reconnecting.value) ReconnectingPill()
        notice.value?.let { NoticeOverlay(it) }
    }
    // Focus starts on the black box so that its key handler receives keys.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    LaunchedEffect(notice.value) {
        // Keyed on the notice, so each new notice restarts the timer. While a step-down can be
        // undone, the notice stays up.
        if (notice.value == null || rescue.getUndo() != null) return@LaunchedEffect
        delay(OVERLAY_MS)
        notice.value = null
    }
    if (sheetOpen.value) {
        val item = now.item
        TracksSheet(
            now.title, text, audio,
            onText = { t ->
                subs.stop()
                pendingText.intValue = text.indexOf(t)
                player.trackSelectionParameters = TrackParams.apply(player.trackSelectionParameters, tracks.value, TrackChoice(null, t))
                model.saveTrackPick(item, (model.trackPick(item) ?: TrackPick()).copy(text = TrackKey.of(t)))
                sheetOpen.value = false
            },
            onAudio = { t ->
                player.trackSelectionParameters = TrackParams.apply(player.trackSelectionParameters, tracks.value, TrackChoice(t, text.firstOrNull { it.selected }))
                model.saveTrackPick(item, (model.trackPick(item) ?: TrackPick()).copy(audio = TrackKey.of(t)))
                sheetOpen.value = false
            },
            onDismiss = { sheetOpen.value = false; runCatching { focus.requestFocus() } },
            extra = translatedSheetLines(subs.offer(text), subs.ready, subs.lang) { english, to ->
                subs.start(context, scope, player, english, to, "picked")
                // A translated pick is saved as a key for its target language code, so later loads
                // can choose it again.
                model.saveTrackPick(item, (model.trackPick(item) ?: TrackPick()).copy(text = TrackKey.translatedTo(to.code)))
                sheetOpen.value = false
            } + own?.let { state ->
                ownSheetLines(state, { desk?.use(it.id, OwnSubsDesk.Why.MENU); sheetOpen.value = false }) { removeOwnSub(desk!!, it) }
            }.orEmpty(),
        )
    }
    // A network check result becomes both the slow card and the error text under the current
    // title.
    NetCheckFor(slowCard.value, { label }) { card ->
        slowCard.value = card
        error.value = card.text(now.title)
    }
    // System back also routes to back, so the card is dismissed before the screen is left.
    BackHandler { back() }
}

/** A line of the overlay that takes focus from Down and tells the key handler it has it. */
private fun lineModifier(focused: MutableState<Boolean>): Modifier =
    Modifier.onFocusChanged { focused.value = it.hasFocus }

/**
 * New tracks listed: the tracks line, then the choice by the track rules (or a sheet pick that
 * waited for its track), and the translated subtitles following or starting on their own.
 */
internal fun onTracksChanged(
    tap: CueTap, prefs: TrackPrefs, player: ExoPlayer, subsState: TranslatedSubsState,
    isOpen: MutableState<Boolean>, copyState: MutableState<VodCopy?>, selectedIndex: MutableIntState,
    trackIndex: MutableIntState, model: VodModel, enabled: Boolean, status: MutableState<String?>,
    context: Context, scope: CoroutineScope, pendingIndex: MutableIntState, tracks: Tracks,
) {
    val (audio, text) = tracks.infos()
    // The tracks line updates even while the sheet is open.
    status.value = tracksLine(text, audio)
    // While the sheet is up the viewer is choosing; nothing is chosen over them.
    if (isOpen.value || (audio.isEmpty() && text.isEmpty())) return
    // The saved pick is for the current copy's item; it is null before copyState is set.
    val pick = copyState.value?.item?.let(model::trackPick)
    val ready = subsState.readyCodes
    // getOrNull turns -1 or an out-of-range index into no waiting pick, which falls through to the
    // rules.
    val waiting = text.getOrNull(pendingIndex.intValue)
    val choice = if (waiting != null) {
        // The sheet pick is consumed once; later listings go back to the rules.
        pendingIndex.intValue = -1
        // The audio stays at the last applied index.
        TrackChoice(audio.getOrNull(trackIndex.intValue), waiting)
    } else {
        // The rules get the saved pick, adjusted for which translations are ready.
        TrackRules.choose(audio, text, prefs, TranslateRules.effectivePick(pick, ready))
    }
    player.trackSelectionParameters = TrackParams.apply(player.trackSelectionParameters, tracks, choice)
    // indexOf gives -1 when the choice has no track in that list.
    selectedIndex.intValue = text.indexOf(choice.text)
    trackIndex.intValue = audio.indexOf(choice.audio)
    // Translated subtitles already running follow the new text list and never auto-start again.
    if (subsState.on) return subsState.follow(player, text)
    if (!enabled) return
    // Auto-start needs an autoStart language that the subtitle state knows; any null ends the call
    // without starting.
    val to = TranslateRules.autoStart(text, prefs, pick, ready)?.let(subsState::language) ?: return
    // Only an offer that comes from an English track can be translated.
    val english = (TranslateOffer.of(text) as? TranslateOffer.From)?.english ?: return
    YagiLog.i("YagiMt", "MT auto ${to.code}  ${tap.tracks().size} tapped")
    subsState.start(context, scope, player, english, to, "auto")
}

/** The watch entry of [play] at [positionMs]: a film's own, or the episode's under its series. */
internal fun entry(play: VodPlay, positionMs: Long, durationMs: Long): WatchEntry {
    // A film is keyed by item id and carries the play's ext; an episode is keyed by its id and
    // carries the episode's ext.
    val ep = play.episode ?: return WatchEntry(
        ContinueRules.filmKey(play.item.id), play.item, ext = play.ext, positionMs = positionMs, durationMs = durationMs,
    )
    return WatchEntry(
        ContinueRules.episodeKey(ep.id), play.item, ep.id, ep.season, ep.number, ep.title, ep.ext, positionMs, durationMs,
    )
}

/** Saves where [player] stands in the current play, once it has a position worth keeping. */
internal fun saveNow(player: ExoPlayer, model: VodModel, duration: MutableLongState, play: MutableState<VodPlay>) {
    // The player's duration is taken only when positive and set; otherwise the stored duration
    // stands.
    val known = player.duration.takeIf { it > 0 && it != C.TIME_UNSET }
    if (known != null) duration.longValue = known
    val pos = player.currentPosition
    // A position of 0 or less is never saved, so a load that never began keeps the saved place.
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
    // The finished episode is saved with its full duration as position. Example: a duration of
    // 2_700_000 is saved at 2_700_000.
    model.saveProgress(entry(was, duration.longValue, duration.longValue))
    // The next episode resumes from its saved place unless that place is finished or flagged
    // up-next; otherwise it starts at 0.
    val saved = model.episodeProgress(ep.id)?.takeUnless { it.finished || it.upNext }
    // An undo for a step-down does not carry over to a new episode.
    rescue.dropUndo()
    player.stop()
    // Episode seconds become milliseconds: 1_500 s gives 1_500_000.
    duration.longValue = ep.durationSecs * 1000L
    position.longValue = saved?.positionMs ?: 0L
    // The new URL relaunches the load effect after this composition, so the resets below finish
    // before it reads reconnectAfter.
    play.value = was.copy(
        subtitle = NextUp.label(ep), url = model.episodeUrl(ep.id, ep.ext), ext = ep.ext,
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
    // When the copy has no start, nothing is changed and the caller gets false.
    val start = model.startIn(copy, pos, was.episode?.season, was.episode?.number) ?: return false
    player.stop()
    // A copy with no known duration keeps the old one.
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
    // Runs only after the switch succeeds.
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
    // Nothing happens when there is no step-down to undo.
    val back = rescue.goBack() ?: return
    notice.value = null
    // The position is read before launch, so the move returns to where the viewer pressed.
    val at = player.currentPosition
    scope.launch {
        if (moveCopy(back, at, model, onCopy, play, player, duration, recovery, clashTries, cardDismissed,
                cardLeftMs, error, position, reconnectAfter)
        ) {
            // The copy is recorded as chosen only when the move back succeeded.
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
    // Slow measuring starts over, and a lighter copy may be tried again.
    rate.patience.reset()
    slowCard.value = null
    lowerTried.value = false
    error.value = null
    reconnecting.value = true
    // A pause of 0 makes the load effect reconnect at once and then clear the pause to -1.
    reconnectAfter.longValue = 0L
    retry.intValue++
}

/** Reconnects after the recovery's back-off; false once its tries are spent. */
internal fun recover(
    recovery: Recovery, play: MutableState<VodPlay>, reconnecting: MutableState<Boolean>, player: ExoPlayer,
    error: MutableState<String?>, reconnectAfter: MutableLongState, retry: MutableIntState, stall: Stall,
): Boolean {
    // Null means the tries are spent, so false tells the caller to rescue instead.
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
    // Once something has played, a failure is not treated as a probe clash.
    if (hadPlayed.value) return false
    // The wait depends on whether the load was near a probe, on the load failure and on the tries
    // so far; null means no retry.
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
    // A running rescue is cancelled so that it cannot start another copy over the card.
    rescuing.value?.cancel()
    player.stop()
    connections.hangUp()
    slowCard.value = SlowCard.SILENT
    // The silent card's text takes an empty title here.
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
    // The card records the verdict's window and whether a lighter copy was already tried.
    val stop = {
        player.stop()
        connections.hangUp()
        slowCard.value = SlowCard(verdict.window, lowerTried.value)
        error.value = slowCard.value?.text(play.value.title)
    }
    // A second slow verdict stops at once instead of stepping down again.
    if (lowerTried.value) return stop()
    // Set before the rescue launches, so a verdict that arrives during the rescue stops rather
    // than rescues.
    lowerTried.value = true
    // The position is captured now, so the lighter copy starts where the slow one was.
    val at = player.currentPosition
    rescuing.value?.cancel()
    rescuing.value = scope.launch {
        val move = rescue.rescue(title, play.value.item, true, true) { copy ->
            moveCopy(copy, at, model, onCopy, play, player, duration, recovery, clashTries, cardDismissed,
                cardLeftMs, error, position, reconnectAfter)
        }
        // Only a step-down counts; any other move stops with the slow card, which then shows that
        // a lighter copy was tried.
        if (move is CopyRescue.Move.StepDown) {
            notice.value = Notice("Too slow: playing ${move.to.name}  ·  OK to go back")
        } else stop()
    }
}
