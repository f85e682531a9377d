package com.taldeno.gameday.hopper

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The whole bench: up to [MAX] pinned slots, capped Auto history, dismissal
 * memory, and named line-up sets. One immutable value with pure methods:
 *
 *  1. Deterministic trimming: pinned always survive; Auto keeps just the
 *     [MAX_SAVED_AUTO] most recent inside [AUTO_MS] (3 h); ended slots are
 *     filtered out of the line-up.
 *  2. Dismissal memory: removing a slot dismisses its key, so a followed
 *     stream isn't offered again; pinning or watching clears its mark.
 *
 * Everything is serializable to one JSON string ([encode]/[decode]).
 */
@Serializable
data class ChannelHopper(
    val slots: List<Slot> = emptyList(),
    val dismissed: List<String> = emptyList(),
    val sets: List<HopperSet> = emptyList(),
) {
    val pinned: List<Slot> get() = slots.filter { it.pinned }
    private val autos get() = slots.filterNot { it.pinned }
    val full: Boolean get() = pinned.size >= MAX

    fun find(key: String): Slot? = slots.firstOrNull { it.key == key }
    fun has(key: String): Boolean = find(key) != null
    fun isPinned(key: String): Boolean = find(key)?.pinned == true

    /** Build from parts, already ordered: pinned first in the given order. */
    private fun rebuilt(
        pinned: List<Slot>,
        autos: List<Slot>,
        dismissed: List<String> = this.dismissed,
    ) = copy(slots = pinned + autos, dismissed = dismissed)

    // ── Auto observation ────────────────────────────────────────────────

    /** Record a watched stream: a known slot takes the new metadata and
     *  watchedAt in place; an unknown one enters the front of Auto. */
    fun watched(slot: Slot, now: Long): ChannelHopper {
        val old = find(slot.key)
        // A new Auto slot starts with addedAt = now; a known slot keeps its addedAt, and
        // re-watching bumps watchedAt, which lastSeen follows.
        val base = old ?: slot.copy(pinned = false, addedAt = now)
        val stamped = base.copy(
            title = Slot.keptTitle(old, slot),
            league = slot.league ?: old?.league,
            icon = slot.icon ?: old?.icon,
            watchedAt = now,
            named = slot.named || old?.named == true,
        )
        val pinnedSlots = pinned.map { if (it.key == stamped.key) stamped else it }
        // A pinned slot is updated where it stands; only an Auto slot moves to the front,
        // replacing any older copy of the same key.
        val autoSlots = if (stamped.pinned) {
            autos
        } else {
            listOf(stamped) + autos.filter { it.key != stamped.key }
        }
        // Watching clears the dismissal mark, then trimming may drop the oldest Auto slot once the
        // new one pushes past MAX_SAVED_AUTO.
        return rebuilt(pinnedSlots, autoSlots, dismissed - slot.key)
            .trimmed(now)
    }

    /** Zap transition: remember where you were (it becomes Hop Back) and
     *  where you landed. The slot you left is recorded 1 ms earlier than the
     *  one you landed on. */
    fun hopped(from: Slot?, to: Slot, now: Long): ChannelHopper {
        // Only a real change of channel records the slot left; a null or same-key source is a
        // plain watch of the target. Stamping it at now - 1 keeps the landed slot strictly newer,
        // so Hop Back picks the left slot, not the current one.
        val base = if (from == null || from.key == to.key) {
            this
        } else {
            watched(from, now - 1)
        }
        return base.watched(to, now)
    }

    // ── Pinning ─────────────────────────────────────────────────────────

    /** Pin a watched or fresh slot. Returns the new hopper and whether the
     *  pin took (false = bench full, nothing changed). */
    fun add(slot: Slot, now: Long): Pair<ChannelHopper, Boolean> {
        val old = find(slot.key)
        // Re-pinning a pinned key is reported as success without touching lastSeen or metadata.
        if (old != null && old.pinned) return this to true
        // Checked after the already-pinned test, so a full bench still answers true for its own
        // members.
        if (full) return this to false
        val pinnedSlot = (old ?: slot).copy(
            title = Slot.keptTitle(old, slot),
            pinned = true,
            league = slot.league ?: old?.league,
            icon = slot.icon ?: old?.icon,
            addedAt = now,
            named = slot.named || old?.named == true,
        )
        return rebuilt(
            pinned + pinnedSlot,
            autos.filter { it.key != slot.key },
            dismissed - slot.key,
        ) to true
    }

    fun pin(key: String, now: Long): Pair<ChannelHopper, Boolean> {
        val slot = find(key) ?: return this to false
        return add(slot, now)
    }

    fun unpin(key: String, now: Long): ChannelHopper {
        val slot = find(key) ?: return this
        if (!slot.pinned) return this
        // Demote to the front of Auto.
        return rebuilt(
            pinned.filter { it.key != key },
            listOf(slot.copy(pinned = false, addedAt = now)) + autos,
        )
    }

    /** Remove any slot; its key is remembered as dismissed so followed
     *  streams don't come straight back into the line-up. */
    fun remove(key: String): ChannelHopper {
        // A key already dismissed and absent is a no-op; otherwise the key moves to the front of
        // the dismissal list, capped at MAX_DISMISSED with the oldest falling off.
        if (find(key) == null && key in dismissed) return this
        return copy(
            slots = slots.filter { it.key != key },
            dismissed = (listOf(key) + (dismissed - key)).take(MAX_DISMISSED),
        )
    }

    fun move(key: String, delta: Int): ChannelHopper {
        val list = pinned.toMutableList()
        val from = list.indexOfFirst { it.key == key }
        val to = from + delta
        // Out-of-range moves (first slot left, last slot right, unknown key) return the hopper
        // unchanged. Example: three pinned, from = 2, delta = 1 gives to = 3, outside 0..2.
        if (from < 0 || to !in list.indices) return this
        // removeAt then add at the target index swaps neighbours for a delta of ±1.
        list.add(to, list.removeAt(from))
        return rebuilt(list, autos)
    }

    /** Put the pinned slots in the order of `keys`; returns null when `keys`
     *  isn't a permutation of the current pinned keys. */
    fun reorder(keys: List<String>): ChannelHopper? {
        val bySlot = pinned.associateBy { it.key }
        // The size check catches duplicate keys that the set comparison alone would let through,
        // e.g. [a, a] against pinned {a, b}... or [a, a, b] against {a, b}.
        if (keys.size != pinned.size || keys.toSet() != bySlot.keys) return null
        return rebuilt(keys.map { bySlot.getValue(it) }, autos)
    }

    /** "Clear Auto": drop the Auto history and dismiss its keys together
     *  with `followed`, so the line-up doesn't re-populate them. */
    fun clearAuto(followed: List<String> = emptyList()): ChannelHopper {
        // Pinned keys are never dismissed, even when listed in followed, so clearing Auto cannot
        // hide a pinned slot.
        val pinnedKeys = pinned.mapTo(HashSet()) { it.key }
        return copy(
            slots = pinned,
            dismissed = (followed + autos.map { it.key } + dismissed)
                .distinct()
                .filterNot { it in pinnedKeys }
                .take(MAX_DISMISSED),
        )
    }

    /** Fill Top: pin the streams of `top`, in order, skipping those already
     *  pinned and stopping once the bench is full. Returns the new hopper and
     *  how many were pinned. */
    fun fill(top: List<Slot>, now: Long): Pair<ChannelHopper, Int> {
        var h = this
        var added = 0
        for (slot in top) {
            // Checked before each add so the loop stops at the cap instead of trying every
            // remaining slot.
            if (h.full) break
            if (h.isPinned(slot.key)) continue
            val (next, ok) = h.add(slot, now)
            if (ok) {
                h = next
                added++
            }
        }
        return h to added
    }

    // ── Line-up sets ────────────────────────────────────────────────────

    fun saveSet(name: String, slots: List<SetSlot>, now: Long): ChannelHopper =
        copy(sets = sets.filter { it.name != name } + HopperSet(name, slots.take(MAX), now))

    fun set(name: String): HopperSet? = sets.firstOrNull { it.name == name }

    /**
     * Apply a set: its slots (first of each key, at most [MAX]) become the
     * pinned bench in set order; carried keys keep their current league/icon
     * and watchedAt so Hop Back survives a swap. Pinned slots not in the set
     * become Auto history, and the set's keys are no longer dismissed.
     */
    fun loadSet(slots: List<Slot>, now: Long): ChannelHopper {
        // Duplicate keys in the set keep their first occurrence; anything past MAX is ignored.
        val set = slots.distinctBy { it.key }.take(MAX)
        val built = set.map { s ->
            val old = find(s.key)
            s.copy(
                pinned = true,
                league = s.league ?: old?.league,
                icon = s.icon ?: old?.icon,
                addedAt = now,
                watchedAt = old?.watchedAt ?: 0,
            )
        }
        val keepKeys = built.map { it.key }.toSet()
        // Displaced pinned slots go ahead of existing Auto slots with addedAt = now, so trimming
        // keeps them over older history.
        val keep = pinned.filter { it.key !in keepKeys }.map { it.copy(pinned = false, addedAt = now) }
        val autos = autos.filter { it.key !in keepKeys }
        return rebuilt(built, keep + autos, dismissed.filter { it !in keepKeys }).trimmed(now)
    }

    /** Run a slot action; the flag is false only when a pin didn't take.
     *  Hop Back, Fill Top and Load Set leave the hopper unchanged here. */
    fun act(key: String, action: SlotAction, now: Long): Pair<ChannelHopper, Boolean> = when (action) {
        SlotAction.PIN -> pin(key, now)
        SlotAction.UNPIN -> unpin(key, now) to true
        SlotAction.MOVE_LEFT -> move(key, -1) to true
        SlotAction.MOVE_RIGHT -> move(key, 1) to true
        SlotAction.REMOVE -> remove(key) to true
        // These actions are handled outside the hopper; the true flag only means no pin was
        // refused.
        SlotAction.HOP_BACK, SlotAction.FILL_TOP, SlotAction.LOAD_SET -> this to true
    }

    // ── Trimming ────────────────────────────────────────────────────────

    /** Cap Auto: drop entries older than [AUTO_MS], then keep only the most
     *  recent [MAX_SAVED_AUTO]. Deterministic; pinned slots are untouched. */
    fun trimmed(now: Long): ChannelHopper {
        // Sorting by lastSeen before take keeps the newest; equal lastSeen keeps list order
        // because the sort is stable.
        val keptAutos = autos
            .filter { now - it.lastSeen <= AUTO_MS }
            .sortedByDescending { it.lastSeen }
            .take(MAX_SAVED_AUTO)
        // Returning this when nothing was dropped keeps the same instance, which also preserves
        // Auto order if it already matched.
        return if (keptAutos == autos) this else rebuilt(pinned, keptAutos)
    }

    // ── Line-up ─────────────────────────────────────────────────────────

    /**
     * The bench in display order: pinned first (up to [MAX]), then fresh
     * Auto history (ended games filtered out), then followed streams that
     * are neither present, dismissed nor ended, all within [MAX] cells.
     */
    fun lineup(
        now: Long,
        ended: (Slot) -> Boolean = { false },
        followed: List<Slot> = emptyList(),
    ): List<HopperEntry> {
        val pinnedSlots = pinned.take(MAX)
            .map { HopperEntry(it, auto = false, ended = it.kind == SlotKind.GAME && ended(it)) }
        val autoSlots = autos
            .filter { now - it.lastSeen <= AUTO_MS && !(it.kind == SlotKind.GAME && ended(it)) }
            .sortedByDescending { it.lastSeen }
        val present = (pinnedSlots.map { it.key } + autoSlots.map { it.key }).toSet()
        val followSlots = followed
            .filter { it.key !in present && it.key !in dismissed && !ended(it) }
            .distinctBy { it.key }
        val tail = (autoSlots + followSlots)
            .map { HopperEntry(it, auto = true) }
            .take((MAX - pinnedSlots.size).coerceAtLeast(0))
        return pinnedSlots + tail
    }

    fun encode(): String = json.encodeToString(this)

    /** Codec robustness: unknown keys ignored, empty/garbage input yields a
     *  fresh hopper; the pinned cap and unique keys are re-enforced on
     *  decode. */
    companion object {
        const val MAX = 8
        // Three hours in milliseconds: 3 × 60 × 60 × 1000 = 10,800,000.
        const val AUTO_MS = 3 * 60 * 60 * 1000L
        private const val MAX_SAVED_AUTO = 16
        private const val MAX_DISMISSED = 40

        private val json = Json { ignoreUnknownKeys = true }

        fun decode(encoded: String?): ChannelHopper {
            if (encoded.isNullOrBlank()) return ChannelHopper()
            // Any parse failure yields an empty hopper rather than an exception.
            val h = runCatching { json.decodeFromString<ChannelHopper>(encoded) }.getOrNull()
                ?: return ChannelHopper()
            // Keys are identity (`find` takes the first match): drop duplicate
            // keys, keeping the first in file order, before capping the
            // pinned rows.
            val slots = h.slots.distinctBy { it.key }
            // Pinned beyond MAX are dropped entirely, not demoted to Auto.
            val pinned = slots.filter { it.pinned }.take(MAX)
            val autos = slots.filterNot { it.pinned }
            return h.copy(
                slots = pinned + autos,
                sets = h.sets.distinctBy { it.name },
            )
        }

        /**
         * Previous-channel memory for Hop Back: the most recently watched
         * entry other than the current one, else the first entry that hasn't
         * ended, else the first other entry. Returns an index into `lineup`,
         * or 0 when there is no other entry.
         */
        fun previous(lineup: List<HopperEntry>, current: String?): Int {
            val candidates = lineup.withIndex().filter { it.value.key != current }
            // watchedAt of 0 means never watched, so such entries only win through the fallbacks.
            return candidates.filter { it.value.slot.watchedAt > 0 }
                .maxByOrNull { it.value.slot.watchedAt }?.index
                ?: candidates.firstOrNull { !it.value.ended }?.index
                ?: candidates.firstOrNull()?.index
                ?: 0
        }

        /**
         * Actions offered for the entry at `index`: Pin (while the bench has
         * room) and Remove for Auto entries; for pinned ones Unpin, Move
         * Left/Right where the neighbor exists (none when `ordered`) and
         * Remove, or just Remove and the moves once ended. [extras] are
         * appended.
         */
        fun actionsFor(
            lineup: List<HopperEntry>,
            index: Int,
            extras: List<SlotAction> = emptyList(),
            ordered: Boolean = false,
        ): List<SlotAction> {
            val entry = lineup.getOrNull(index) ?: return emptyList()
            val pinned = lineup.count { !it.auto }
            if (entry.auto) {
                return buildList {
                    // Pin is offered only while the line-up shows fewer than MAX pinned entries.
                    if (pinned < MAX) add(SlotAction.PIN)
                    add(SlotAction.REMOVE)
                    addAll(extras)
                }
            }
            val moves = if (ordered) {
                emptyList()
            } else {
                listOfNotNull(
                    SlotAction.MOVE_LEFT.takeIf { index > 0 },
                    SlotAction.MOVE_RIGHT.takeIf { index + 1 < pinned },
                )
            }
            return if (entry.ended) {
                // An ended pinned entry offers no Unpin; Remove comes first.
                listOf(SlotAction.REMOVE) + moves + extras
            } else {
                listOf(SlotAction.UNPIN) + moves + SlotAction.REMOVE + extras
            }
        }
    }
}
