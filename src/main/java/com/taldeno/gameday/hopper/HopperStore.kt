package com.taldeno.gameday.hopper

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Wraps [ChannelHopper] in a [StateFlow], saves every change through [save], trims the
 * restored state once at construction, and serializes every mutation so two calls cannot
 * interleave half into the state and half onto the disk.
 */
class HopperStore(
    saved: String?,
    private val save: (String) -> Unit,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Trimming runs once here, so a stale restored state is cleaned before any collector sees it,
     * and it is not saved until the first real change.
     */
    private val _state = MutableStateFlow(ChannelHopper.decode(saved).trimmed(clock()))
    val state: StateFlow<ChannelHopper> = _state

    // Every mutation is read-modify-write; this keeps them one at a time.
    private val lock = Any()

    /** Hops taken so far, for [hopBack]. Not persisted. */
    private val _history = MutableStateFlow(HopHistory())
    val history: StateFlow<HopHistory> = _history

    /** Applies [change] under the lock; saves only when the state actually changed. */
    private fun <T> edit(change: (ChannelHopper) -> Pair<ChannelHopper, T>): T = synchronized(lock) {
        val (next, result) = change(_state.value)
        // Comparing with the current value skips the save when a change is a no-op, so reads and
        // refused edits never touch the disk.
        if (next != _state.value) {
            _state.value = next
            save(next.encode())
        }
        result
    }

    fun watched(slot: Slot) = edit { it.watched(slot, clock()) to Unit }

    /** Records a hop; a hop [back] is not pushed onto the history. */
    fun hopped(from: Slot?, to: Slot, back: Boolean = false) {
        // The outer lock holds the state edit and the history push together; edit re-enters the
        // same monitor, which synchronized allows on one thread.
        synchronized(lock) {
            edit { it.hopped(from, to, clock()) to Unit }
            if (!back) {
                // A hop back is left off the history so repeated back presses walk down the stack
                // instead of bouncing between two slots.
                _history.value = _history.value.hopped(from, to, clock())
            }
        }
    }

    /** Pops the last hop; returns the slot to go back to, or null when there is none. */
    fun hopBack(): Slot? = synchronized(lock) {
        // When pop returns null the history is left as it was and null is returned.
        _history.value.pop(clock())?.let { (next, slot) ->
            _history.value = next
            slot
        }
    }

    fun fill(top: List<Slot>): Int = edit { it.fill(top, clock()) }

    fun saveSet(name: String, slots: List<SetSlot>) = edit { it.saveSet(name, slots, clock()) to Unit }

    /** Replaces the lineup with the set's slots as resolved by [resolve]. Returns how many
     *  slots resolved (0 leaves the lineup untouched), or null when no set has that name. */
    fun loadSet(name: String, resolve: (HopperSet) -> List<Slot>): Int? = edit { h ->
        val set = h.set(name) ?: return@edit h to null
        // resolve runs under the lock, so it must not call back into this store from another
        // thread or it will block.
        val slots = resolve(set)
        (if (slots.isNotEmpty()) h.loadSet(slots, clock()) else h) to slots.size
    }

    fun add(slot: Slot): Boolean = edit { it.add(slot, clock()) }

    fun remove(key: String) = edit { it.remove(key) to Unit }

    /** Toggles [slot] in the lineup. Returns the NEW state: `true` = pinned, `false` = removed,
     *  `null` = the add was refused. */
    fun toggle(slot: Slot): Boolean? = edit { h ->
        if (h.isPinned(slot.key)) {
            h.remove(slot.key) to false
        } else {
            val (next, pinned) = h.add(slot, clock())
            // A refused add maps to null, so callers can tell a refusal apart from a removal.
            next to (if (pinned) true else null)
        }
    }

    /** Applies a verb on a card; returns what [ChannelHopper.act] reports. */
    fun act(key: String, action: SlotAction): Boolean = edit { it.act(key, action, clock()) }

    /** Applies [ChannelHopper.clearAuto] for the new follow list; saves only when
     *  something changed. */
    fun clearAuto(followed: List<String>) = edit { it.clearAuto(followed) to Unit }

    /** Applies a drag-reorder to the pinned rows. Returns false when
     *  [ChannelHopper.reorder] rejects the order. */
    fun reorder(keys: List<String>): Boolean = edit { h ->
        h.reorder(keys)?.let { it to true } ?: (h to false)
    }
}
