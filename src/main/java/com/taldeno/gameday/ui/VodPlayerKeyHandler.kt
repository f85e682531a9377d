/*
 * Turns key events on the VOD player screen into playback actions by checking cases in a fixed
 * order: non-press events, the phone card, the next-up card, an undoable notice, then a per-key
 * table. Plain values such as cardUp, end and lineFocused are fixed when the handler is built,
 * while the MutableState fields are read and written at each press. Returning true consumes the
 * key, and false lets it travel on. The heavier work goes to playNext, leave, goBack, reload and
 * showOverlay, which are handed the same state holders.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.Episode
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodTitle
import com.taldeno.gameday.vod.CopyRescue
import com.taldeno.gameday.vod.NextUp

import kotlinx.coroutines.CoroutineScope

/**
 * Key handling for the VOD player screen.
 *
 * A shown phone card is closed first by select or Menu. With the next-up card
 * up, select plays the next episode or leaves. A notice with an undo takes
 * select as undo. Everything else drives playback and the overlay.
 *
 * The composable owns every state this touches; the handler reads it as of
 * the press and writes it back through the same delegates.
 */
internal class VodPlayerKeyHandler(
    private val cardUp: Boolean,
    private val end: NextUp.End,
    private val rescue: CopyRescue,
    private val player: ExoPlayer,
    private val lineFocused: Boolean,
    private val versionLine: String?,
    private val tracksLine: String?,
    private val phoneCard: MutableState<Boolean>,
    private val nextEpisode: Episode?,
    private val model: VodModel,
    private val duration: MutableLongState,
    private val play: MutableState<VodPlay>,
    private val notice: MutableState<Notice?>,
    private val recovery: Recovery?,
    private val clashTries: MutableIntState,
    private val cardDismissed: MutableState<Boolean>,
    private val cardLeftMs: MutableLongState,
    private val error: MutableState<String?>,
    private val position: MutableLongState,
    private val reconnectAfter: MutableLongState,
    private val onExit: (VodItem) -> Unit,
    private val title: VodTitle?,
    private val scope: CoroutineScope,
    private val onCopy: (VodItem) -> Unit,
    private val rate: RateWatch,
    private val slowCard: MutableState<SlowCard?>,
    private val lowerTried: MutableState<Boolean>,
    private val reconnecting: MutableState<Boolean>,
    private val retry: MutableIntState,
    private val overlayUntil: MutableLongState,
    private val wantVersionFocus: MutableIntState,
    private val wantTracksFocus: MutableIntState,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown events reach the actions below. For any other event type, select keys
        // return true and every other key returns false.
        if (event.type != KeyEventType.KeyDown) {
            // The release of a select key is consumed as well as its press.
            if (!(event.key == Key.DirectionCenter || event.key == Key.Enter)) return false
            return true
        }
        // The phone card is checked before everything else, so while it is shown Menu only closes
        // the card and never reaches the reload further down.
        if (phoneCard.value && (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.Menu)) {
            phoneCard.value = false
            return true
        }
        // cardUp and end are the values passed in at construction, not live state, so this branch
        // follows what the card looked like when the handler was built.
        if ((event.key == Key.DirectionCenter || event.key == Key.Enter) && cardUp) {
            // Only a Next end plays on, and nextEpisode is passed through as given, even when
            // null.
            if (end is NextUp.End.Next) {
                playNext(
                    episode = nextEpisode,
                    model = model,
                    rescue = rescue,
                    player = player,
                    duration = duration,
                    play = play,
                    notice = notice,
                    recovery = recovery,
                    clashTries = clashTries,
                    cardDismissed = cardDismissed,
                    cardLeftMs = cardLeftMs,
                    error = error,
                    position = position,
                    reconnectAfter = reconnectAfter,
                )
            } else {
                // Any other end leaves with the item that is playing at the moment of the press,
                // read from play.value.
                leave(onExit, play.value.item)
            }
            return true
        }
        // A notice that can be undone takes select as its undo.
        if ((event.key == Key.DirectionCenter || event.key == Key.Enter) &&
            error.value == null && notice.value != null && rescue.getUndo() != null
        ) {
            // Reached only when no error is set. With an error, select skips this branch and falls
            // through to reload.
            goBack(
                rescue = rescue,
                player = player,
                title = title,
                scope = scope,
                notice = notice,
                model = model,
                onCopy = onCopy,
                play = play,
                duration = duration,
                recovery = recovery,
                clashTries = clashTries,
                cardDismissed = cardDismissed,
                cardLeftMs = cardLeftMs,
                error = error,
                position = position,
                reconnectAfter = reconnectAfter,
            )
            return true
        }
        return when (event.key) {
            Key.DirectionCenter, Key.Enter, Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause -> {
                // An error takes priority over play and pause. For example, pressing Play while
                // error holds a message calls reload and never player.play.
                if (error.value != null) {
                    reload(rate, recovery, slowCard, lowerTried, play, player, error, reconnecting, reconnectAfter, retry)
                } else if (player.isPlaying) {
                    player.pause()
                } else {
                    player.play()
                }
                // The overlay is shown after every branch of this group, a reload included.
                showOverlay(overlayUntil)
                true
            }

            // The size of each seek step comes from the player's own seek-back and seek-forward
            // increments, not from this handler.
            Key.DirectionLeft, Key.MediaRewind -> { player.seekBack(); showOverlay(overlayUntil); true }
            Key.DirectionRight, Key.MediaFastForward -> { player.seekForward(); showOverlay(overlayUntil); true }
            Key.DirectionDown -> {
                showOverlay(overlayUntil)
                // The version line is preferred over the tracks line, and neither is requested
                // while an error is set or a line already has focus. Bumping a counter gives a new
                // value on every press, so a repeated request still counts as a change. With
                // versionLine null and tracksLine set, wantTracksFocus goes from n to n+1.
                if (error.value == null && this.lineFocused.not() && versionLine != null) {
                    wantVersionFocus.intValue = wantVersionFocus.intValue + 1
                } else if (error.value == null && this.lineFocused.not() && tracksLine != null) {
                    wantTracksFocus.intValue = wantTracksFocus.intValue + 1
                }
                true
            }

            // Up is consumed, and its only effect is to show the overlay.
            Key.DirectionUp -> { showOverlay(overlayUntil); true }
            // Menu reloads the stream.
            Key.Menu -> {
                // Unlike select, Menu reloads whether or not an error is set.
                reload(rate, recovery, slowCard, lowerTried, play, player, error, reconnecting, reconnectAfter, retry)
                showOverlay(overlayUntil)
                true
            }

            else -> false
        }
    }
}
