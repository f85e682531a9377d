/*
 * Routes each remote key event for the channel player through a fixed chain of rules and stops at
 * the first rule that claims it. Shared Compose state carries results between rules and across
 * events: swallowUp remembers a key whose release must be eaten, typed and typedAt hold a partly
 * entered channel number, and peek holds the channel preview. The hopper remote holds the phone
 * remote, quick menu, hopper menu and the hold detectors for OK and play/pause. Each of these is
 * replaced by the step its key method returns, so the next event sees the new state.
 */
package com.taldeno.gameday.ui

import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.media3.exoplayer.ExoPlayer

import com.taldeno.gameday.Favorites
import com.taldeno.gameday.LiveTvModel
import com.taldeno.gameday.catchup.CatchUpSession
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.hopper.HoldKey
import com.taldeno.gameday.hopper.HopperItems
import com.taldeno.gameday.hopper.HopperNav
import com.taldeno.gameday.hopper.KeyMenu
import com.taldeno.gameday.hopper.SlotAction
import com.taldeno.gameday.timeshift.LiveShift
import com.taldeno.gameday.timeshift.LocalCursor

/**
 * The remote-control handling for the channel player. Rules are tried in order: the phone
 * remote, the quick menu, typed channel numbers, the channel peek, play/pause, live-shift
 * seeking, the hopper menu, OK taps and holds, Menu, and catch-up seeking. Keys no rule takes
 * return false and are left to the rest of the screen.
 */
private class ChannelPlayerKeyHandler(
    private val hop: HopperRemote,
    private val list: List<LiveChannel>,
    private val shift: LiveShift,
    private val panel: MutableState<Boolean>,
    private val swallowUp: MutableState<Key?>,
    private val host: State<HopperHost>,
    private val current: MutableState<LiveChannel>,
    private val notice: MutableState<Notice?>,
    private val peek: MutableState<Peek?>,
    private val typed: MutableState<String>,
    private val typedAt: MutableLongState,
    private val favorites: List<LiveChannel>,
    private val model: LiveTvModel,
    private val recovery: Recovery,
    private val catchUp: MutableState<CatchUpSession?>,
    private val recordingEnded: MutableState<Boolean>,
    private val hls: MutableState<Boolean>,
    private val reconnecting: MutableState<Boolean>,
    private val slow: MutableState<SlowRetry>,
    private val reconnectAfter: MutableLongState,
    private val backup: MutableState<LiveChannel?>,
    private val nudges: NudgeHolder,
    private val player: ExoPlayer,
    private val connections: OneConnection,
    private val uiPrefs: SharedPreferences,
    private val pillUntil: MutableLongState,
    private val holdPaused: MutableState<Boolean>,
    private val stoppedPause: MutableState<Boolean>,
    private val proLine: MutableState<Boolean>,
    private val retry: MutableIntState,
    private val infoUntil: MutableLongState,
    private val failed: MutableState<Boolean>,
    private val connectionBusy: MutableState<Boolean>,
    private val providerDown: MutableState<ProviderAnswer?>,
    private val lower: LowerOnce<LiveChannel>,
    private val rate: RateWatch,
    private val slowCard: MutableState<SlowCard?>,
) : (KeyEvent) -> Boolean {
    // Returns false at once while the panel is open, so the panel gets every key, including
    // presses that would otherwise be swallowed.
    override fun invoke(event: KeyEvent): Boolean {
        val native = event.nativeKeyEvent
        if (panelOpen(panel)) return false
        // When an earlier press such as OK confirming a typed number has been consumed, its
        // release is eaten once here. This keeps the KeyUp from reaching the OK hold logic or the
        // rest of the screen.
        if (event.type == KeyEventType.KeyUp && event.key == swallowUpKey(swallowUp)) {
            setSwallowUpKey(swallowUp, null)
            return true
        }
        // A fresh press clears any stale swallow mark, so it cannot eat an unrelated later
        // release. Repeats of a held key keep the mark, so that key's eventual release is still
        // eaten.
        if (event.type == KeyEventType.KeyDown && native.repeatCount == 0) setSwallowUpKey(swallowUp, null)
        // Volume keys are returned false by the menu rules, so system volume keeps working while a
        // menu is up.
        val volume = event.key == Key.VolumeUp || event.key == Key.VolumeDown ||
            event.key == Key.VolumeMute
        val down = event.type == KeyEventType.KeyDown
        val repeat = native.repeatCount
        // Any key that backUpEaten reports as handled ends processing here, before every other
        // rule.
        if (hop.backUpEaten(event.key, event.type == KeyEventType.KeyUp)) return true
        // While the phone remote is active, every non-volume key, on both down and up, is consumed
        // by it.
        if (hop.phone != null) {
            if (volume) return false
            hop.phoneKey(event.key, down, repeat)
            return true
        }
        // The step's menu replaces the quick menu. A pick of 0 toggles the current channel's
        // hopper slot and shows the result, 1 opens the hopper and 2 opens the phone remote. Any
        // other value only moves within the menu.
        hop.quick?.let { menu ->
            if (volume) return false
            hop.tookKey(event.key, down)
            val step = menu.key(navKeyOf(event.key), down, repeat)
            hop.quick = step.menu
            when (step.picked) {
                0 -> { hop.quick = null; setNotice(notice, hopperToggleNotice(hostOf(host).toggle(HopperItems.slotOf(current.value)))) }
                1 -> openHopper(hop, peek, host, current)
                2 -> hop.openPhone()
            }
            return true
        }
        val menuOpen = hop.open
        val digit = digitOf(native.keyCode)
        if (!menuOpen && !volume && down) {
            // A digit press clears the peek, appends the digit through Favorites.type and stamps
            // the time of entry.
            if (digit != null) { setPeek(peek, null); setTyped(typed, Favorites.type(typedOf(typed), digit)); setTypedAt(typedAt, SystemClock.uptimeMillis()); return true }
            // With a number pending, OK or Enter jumps to it and Back cancels it. Both mark the
            // key so its release is swallowed. Any other key discards the number and falls through
            // to the later rules.
            if (typedOf(typed).isNotEmpty()) {
                when {
                    event.key == Key.DirectionCenter || event.key == Key.Enter -> { jumpToTyped(favorites, typed, model, current, recovery, catchUp, recordingEnded, panel, hls, reconnecting, slow, reconnectAfter, notice, backup); setSwallowUpKey(swallowUp, event.key); return true }
                    event.key == Key.Back -> { setTyped(typed, ""); setSwallowUpKey(swallowUp, event.key); return true }
                    else -> setTyped(typed, "")
                }
            }
        }
        // Digit events that reach this point, such as key-ups, are consumed so later rules never
        // see digits outside the menu.
        if (!menuOpen && digit != null) return true
        if (!menuOpen && !volume && down) {
            val k = when (event.key) { Key.DirectionUp, Key.ChannelUp -> PeekKey.UP; Key.DirectionDown, Key.ChannelDown -> PeekKey.DOWN; Key.DirectionCenter, Key.Enter -> PeekKey.OK; Key.Back -> PeekKey.BACK; else -> PeekKey.OTHER }
            // A peek is only started by Up or Down. Once one is showing, OK, Back and other keys
            // also go to ChannelPeek.press. The result is applied even when the press is not
            // consumed.
            if (peekOf(peek) != null || k == PeekKey.UP || k == PeekKey.DOWN) {
                val p = ChannelPeek.press(peekOf(peek), k, currentIndex(list, current), list.size, SystemClock.uptimeMillis())
                applyPeek(peek, list, model, current, recovery, catchUp, recordingEnded, panel, hls, reconnecting, slow, reconnectAfter, notice, backup, p)
                if (p.consumed) { if (k == PeekKey.OK || k == PeekKey.BACK) setSwallowUpKey(swallowUp, event.key); return true }
            }
        }
        // Play/pause runs through its own hold detector, whose step key replaces hop.pp. Every
        // event type for this key is consumed, even when no step results.
        if (event.key == Key.MediaPlayPause) {
            val step = when (event.type) {
                KeyEventType.KeyDown -> hop.pp.down(repeat, menuOpen, SystemClock.uptimeMillis())
                KeyEventType.KeyUp -> hop.pp.up()
                else -> null
            }
            if (step != null) {
                hop.pp = step.key
                playPause(nudges, hop, shift, player, connections, uiPrefs, pillUntil, catchUp, holdPaused, stoppedPause, recovery, current, proLine, reconnecting, slow, reconnectAfter, retry, peek, host, step.action)
            }
            return true
        }
        if (event.key == Key.MediaPlay || event.key == Key.MediaPause) {
            // MediaPlay toggles only while paused and MediaPause only while playing. For example,
            // MediaPlay during playback gives pausedKind null, so false is compared with true and
            // nothing toggles. The key is consumed either way.
            if (event.type == KeyEventType.KeyDown && native.repeatCount == 0 && !menuOpen &&
                (pausedKind(shift, holdPaused, stoppedPause) != null) == (event.key == Key.MediaPlay))
                togglePause(shift, player, connections, uiPrefs, pillUntil, catchUp, holdPaused, stoppedPause, recovery, current, proLine, reconnecting, slow, reconnectAfter, retry)
            return true
        }
        // Live-shift seeking needs rewind mode, no catch-up session and a closed menu. Left and
        // Right use a step from LocalCursor.stepFor that depends on repeatCount, while Rewind and
        // FastForward move a fixed 60 s. Each press keeps the info and the pill visible for 5 s.
        if (!menuOpen && catchUpOf(catchUp) == null && shift.active && shift.rewind && down) {
            val delta = when (event.key) {
                Key.DirectionLeft -> -LocalCursor.stepFor(native.repeatCount)
                Key.DirectionRight -> LocalCursor.stepFor(native.repeatCount)
                Key.MediaRewind -> -60_000L
                Key.MediaFastForward -> 60_000L
                else -> 0L
            }
            if (delta != 0L) { shift.press(delta); setInfoUntil(infoUntil, SystemClock.uptimeMillis() + 5_000); setPillUntil(pillUntil, SystemClock.uptimeMillis() + 5_000L); return true }
        }
        if (menuOpen) {
            if (volume) return false
            // While the set picker is open it takes every non-volume key. Its callback loads the
            // set at the chosen slot only if that slot exists.
            if (hop.sets != null) {
                hop.setsKey(event.key, down, repeat) { slot ->
                    hostOf(host).sets.getOrNull(slot)?.let { setNotice(notice, loadSetNotice(it, hostOf(host).loadSet(it))) }
                }
                return true
            }
            hop.tookKey(event.key, down)
            val items = hostOf(host).items
            val hasBack = hostOf(host).backTarget() != null
            // The navigator gets the item count, a lambda giving the actions for an index, and a
            // lambda telling whether that item's entry has ended.
            val step = hop.nav.key(navKeyOf(event.key), down, repeat, SystemClock.uptimeMillis(), items.size,
                { actionsFor(hasBack, host, it) }, { items.getOrNull(it)?.entry?.ended == true })
            // Receives the item keys in display order along with the navigation step.
            hop.stepped(step, items.map { it.key })
            when (val o = step.out) {
                is HopperNav.Out.Switch -> items.getOrNull(o.index)?.let { hopTo(current, notice, host, model, recovery, catchUp, recordingEnded, panel, hls, reconnecting, slow, reconnectAfter, backup, it) }
                is HopperNav.Out.Act -> when (o.action) {
                    // The menu is closed before hopping back.
                    SlotAction.HOP_BACK -> { hop.close(); hopBack(host, notice, current, model, recovery, catchUp, recordingEnded, panel, hls, reconnecting, slow, reconnectAfter, backup) }
                    SlotAction.FILL_TOP -> setNotice(notice, fillNotice(hostOf(host).fillTop()))
                    // Opens a set picker sized to the host's number of saved sets.
                    SlotAction.LOAD_SET -> hop.sets = KeyMenu(hostOf(host).sets.size)
                    else -> items.getOrNull(o.index)?.let { if (!hostOf(host).act(it.key, o.action)) setNotice(notice, hopperToggleNotice(null)) }
                }
            }
            return true
        }
        // A tap is resolved in priority order. Ended or failed catch-up returns to live. Busy,
        // failed or provider-down reloads, as does a slow card. An active slow retry retries now.
        // Otherwise the panel opens. A hold opens the quick menu.
        if (event.key == Key.DirectionCenter || event.key == Key.Enter) {
            val step = when (event.type) {
                KeyEventType.KeyDown -> hop.ok.down(repeat, SystemClock.uptimeMillis())
                KeyEventType.KeyUp -> hop.ok.up()
                else -> null
            } ?: return true
            hop.ok = step.key
            when (step.action) {
                HoldKey.Action.TAP -> when {
                    catchUpOf(catchUp) != null && (recordingEndedOf(recordingEnded) || failedOf(failed)) ->
                        backToLive(recovery, catchUp, current, recordingEnded, panel, hls, reconnecting, slow, reconnectAfter, notice)
                    connectionBusyOf(connectionBusy) || failedOf(failed) || providerDownOf(providerDown) != null -> reload(lower, recovery, rate, slowCard, current, backup, catchUp, player, reconnecting, slow, reconnectAfter, retry)
                    slowCardOf(slowCard) != null -> reload(lower, recovery, rate, slowCard, current, backup, catchUp, player, reconnecting, slow, reconnectAfter, retry)
                    slowOf(slow).active -> tryNow(slow, current, catchUp, player, reconnecting, reconnectAfter, retry)
                    else -> panel.value = true
                }
                HoldKey.Action.HOLD -> openQuick(hop, peek)
                HoldKey.Action.NONE -> {}
            }
            return true
        }
        // Menu acts on release. It retries now only when a slow retry is active with no slow card,
        // no busy connection and no failure. In every other case it reloads.
        if (event.type == KeyEventType.KeyUp && event.key == Key.Menu) {
            if (slowOf(slow).active && slowCardOf(slowCard) == null && !connectionBusyOf(connectionBusy) && !failedOf(failed))
                tryNow(slow, current, catchUp, player, reconnecting, reconnectAfter, retry)
            else reload(lower, recovery, rate, slowCard, current, backup, catchUp, player, reconnecting, slow, reconnectAfter, retry)
            return true
        }
        if (down) {
            // In catch-up, keys with a nonzero catchUpStep at the cursor's step size seek and are
            // consumed. Other keys fall through.
            if (catchUpOf(catchUp) != null) {
                val step = catchUpStep(event.key, catchUpOf(catchUp)!!.cursor.stepMs)
                if (step != 0L) { seekCatchUp(player, catchUp, infoUntil, catchUpStep(event.key, catchUpOf(catchUp)!!.cursor.stepMs)); return true }
            }
            // Left or Right with no other rule to take them only bring up the info for 5 s.
            if (event.key == Key.DirectionLeft || event.key == Key.DirectionRight) { setInfoUntil(infoUntil, SystemClock.uptimeMillis() + 5_000); return true }
        }
        return false
    }

    // Passes the hop-back flag into the host's action list for the given item index.
    private fun actionsFor(hasBack: Boolean, host: State<HopperHost>, given: Int) =
        hostOf(host).actions(given, hasBack)
}
