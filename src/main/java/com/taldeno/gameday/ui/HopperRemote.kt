package com.taldeno.gameday.ui

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import com.taldeno.gameday.hopper.HoldKey
import com.taldeno.gameday.hopper.HopperNav
import com.taldeno.gameday.hopper.KeyMenu
import com.taldeno.gameday.timeshift.PlayPauseKey

/** Key state of the remote hopper deck: the hopper's nav, the held keys, and the quick,
 *  phone and set pickers. */
class HopperRemote {
    /** The hopper's cursor and open state. */
    var nav by mutableStateOf(HopperNav())

    /** Play/pause key hold state. */
    var pp by mutableStateOf(PlayPauseKey())

    /** OK key hold state. */
    var ok by mutableStateOf(HoldKey())

    /** The quick menu, or null when closed. */
    var quick by mutableStateOf<KeyMenu?>(null)

    /** The phone picker, or null when closed. */
    var phone by mutableStateOf<KeyMenu?>(null)

    /** The set picker, or null when closed. */
    var sets by mutableStateOf<KeyMenu?>(null)

    /** True while the hopper is open. */
    val open get() = nav.open

    /** Set when one of the pickers took a Back press, so its release is swallowed. */
    var eatBackUp by mutableStateOf(false)

    /** True when this Back release belongs to a press a picker already took; clears the
     *  latch. A Back press also clears it. */
    fun backUpEaten(key: Key, up: Boolean): Boolean {
        // Only Back takes part in the latch; any other key never consumes a release and leaves the
        // latch as it is.
        if (key != Key.Back) return false
        // A fresh Back press clears any stale latch, so a release can only be eaten after a press
        // that a picker took later.
        if (!up) { eatBackUp = false; return false }
        // An unlatched release passes through so the normal Back handling sees it.
        if (!eatBackUp) return false
        // The latch is one-shot: it swallows exactly one release and then clears.
        eatBackUp = false
        return true
    }

    /** Latches a Back press taken by a picker. */
    fun tookKey(key: Key, down: Boolean) {
        // Only the press sets the latch; the matching release is then swallowed by backUpEaten.
        if (key == Key.Back && down) eatBackUp = true
    }

    /** Opens the hopper over [keys] with the cursor at [at], closing the quick and phone
     *  pickers. */
    fun open(keys: List<String>, at: Int) {
        // The quick and phone pickers are closed before the hopper opens, so only the hopper and
        // perhaps the set picker are up together.
        quick = null; phone = null
        // The open time is taken from uptime, which keeps moving while the device sleeps but is
        // not affected by wall-clock changes.
        nav = HopperNav.opened(keys, at, SystemClock.uptimeMillis())
    }

    /**
     * The set picker is closed along with the hopper; the quick and phone pickers are left as they
     * are.
     */
    fun close() { nav = HopperNav(); sets = null }

    /** Adopts a nav step, tracking [keys]; closes the set picker if the hopper closed. */
    fun stepped(step: HopperNav.Step, keys: List<String>) {
        // The stepped nav is re-tracked onto the current keys, so the cursor stays valid if the
        // item list changed.
        nav = step.nav.tracking(keys, step.out)
        // The set picker is tied to the open hopper and must not outlive it.
        if (!nav.open) sets = null
    }

    /** Re-tracks the nav onto the host's current items and their actions. */
    fun follow(host: HopperHost, canHopBack: Boolean) {
        // The actions are recomputed per slot index from the live host, so hop back appears or
        // disappears as canHopBack changes.
        nav = nav.follow(host.items.map { it.key }) { host.actions(it, canHopBack) }
    }

    /** Feeds a key to the phone picker; a pick closes it. */
    fun phoneKey(key: Key, down: Boolean, repeat: Int) {
        val m = phone ?: return
        tookKey(key, down)
        // Down, up and repeat events all reach the menu, so a held key can auto-repeat the cursor.
        val step = m.key(navKeyOf(key), down, repeat)
        // A pick closes the picker and its index is dropped; only the set picker passes its pick
        // on.
        phone = if (step.picked != null) null else step.menu
    }

    /** Feeds a key to the set picker and stamps the nav's key time; a pick closes the
     *  picker and goes to [onPick]. */
    fun setsKey(key: Key, down: Boolean, repeat: Int, onPick: (Int) -> Unit) {
        val m = sets ?: return
        tookKey(key, down)
        // Stamping the key time counts picker input as hopper activity.
        nav = nav.copy(lastKeyAt = SystemClock.uptimeMillis())
        val step = m.key(navKeyOf(key), down, repeat)
        sets = if (step.picked != null) null else step.menu
        // The picker is cleared before onPick runs, so the callback sees it closed.
        step.picked?.let { onPick(it) }
    }

    /** Opens the quick menu. */
    fun openQuick() { quick = KeyMenu(QUICK_ITEMS) }

    /** Opens the phone picker and closes the quick menu. */
    fun openPhone() { quick = null; phone = KeyMenu(1) }

    /**
     * Unlike reset, the play/pause and OK hold states and the Back latch are kept.
     */
    fun closeAll() { nav = HopperNav(); quick = null; phone = null; sets = null }

    /** Drops every key and picker state. */
    fun reset() {
        nav = HopperNav(); pp = PlayPauseKey(); ok = HoldKey()
        quick = null; phone = null; sets = null; eatBackUp = false
    }

    /** True while the hopper or any picker is up. */
    val anyUp get() = nav.open || quick != null || phone != null || sets != null

    companion object {
        /** Quick menu entries. */
        const val QUICK_TOGGLE = 0
        /**
         * These indices must stay below QUICK_ITEMS, which sizes the quick menu.
         */
        const val QUICK_OPEN = 1
        const val QUICK_PHONE = 2
        private const val QUICK_ITEMS = 3
    }
}
