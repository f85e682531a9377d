package com.taldeno.gameday.match

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * On-device memory of how well each stream (a *channel* in a given quality/lane *context*) has
 * actually played, so a stream that keeps failing can be ranked down.
 *
 * A bad stream is only ranked down, never hidden or removed, and every event falls off the end of
 * the retention window, so yesterday's hiccup doesn't follow you around. Storage is left to the
 * [save] callback, which receives the serialized event list.
 *
 *  - Only *failures* (and explicit "that one was bad") accrue against a stream.
 *  - A *manual* "bad" is the strongest signal, but it's still bounded by the window.
 * Old events fall off the end via [prune]; storage is capped so it never grows without bound.
 */
class StreamHealth(
    saved: String?,
    private val save: (String) -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    @Serializable
    data class Event(
        /** Quality/lane bucket this happened in. Marked-bad state is kept per context, so a
         *  stream can be marked bad in one lane and not in another. */
        val context: String,
        val channel: Long,
        val at: Long,
        /** true = someone explicitly voted it out (strong); false = an automatic play failure (weak). */
        val manual: Boolean,
    )

    // Missing or undecodable saved data starts an empty history instead of throwing.
    private val events = (saved?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }
        ?: emptyList()).toMutableList()

    // Loaded data may hold expired or surplus events, so it is pruned and saved again only when
    // something was actually dropped.
    init { if (prune()) persist() }

    /** The user explicitly marked [channel] bad for [context] — the strong signal. */
    @Synchronized fun markBad(context: String, channel: Long) {
        // Only one manual event is kept per context/channel, so marking bad again refreshes its
        // timestamp instead of stacking points.
        events.removeAll { it.manual && it.context == context && it.channel == channel }
        events += Event(context, channel, now(), manual = true)
        changed()
    }

    /** An automatic play failure (an error, or a stall) on [channel]. */
    @Synchronized fun failed(context: String, channel: Long) { events += Event(context, channel, now(), manual = false); changed() }

    /** It played fine again — let the stream start to heal: drop all of this context's events for
     *  the channel; if there are none, drop the channel's oldest event from any other context.
     *  Returns whether anything was dropped. */
    @Synchronized fun playedWell(context: String, channel: Long): Boolean {
        val healed = events.removeAll { it.channel == channel && it.context == context }
        if (!healed) {
            // Without events in this context, healing takes one step from the channel's oldest
            // event in any other context; returns false without persisting when the channel has no
            // events at all.
            val oldest = events.filter { it.channel == channel }.minByOrNull { it.at } ?: return false
            events.remove(oldest)
        }
        changed()
        return true
    }

    /** The scores to rank by, built from the events inside the retention window (read-only —
     *  expired events are simply ignored).
     *
     *  Manual events mark their exact context/channel bad. A channel is demoted once its points,
     *  capped per context and summed over contexts, reach [DEMOTE_AT]; the demotion remembers
     *  whether any manual event was involved. */
    @Synchronized fun snapshot(): Scores {
        val floor = now() - MAX_AGE_MS
        // Events that are already expired are ignored here but not removed, keeping snapshot
        // read-only; they are dropped on the next change.
        val live = events.filter { it.at >= floor }
        val markedBad = live.filter { it.manual }.mapTo(mutableSetOf()) { it.context to it.channel }
        val demoted = live.groupBy { it.channel }.mapNotNull { (channel, chEvents) ->
            val weight = chEvents.groupBy { it.context }.values
                .sumOf { ctx -> minOf(GAME_CAP, ctx.sumOf { if (it.manual) MANUAL else AUTO }) }
            // The Boolean records whether any manual event was involved, and channelNote uses it
            // to choose between its two notes.
            if (weight >= DEMOTE_AT) channel to chEvents.any { it.manual } else null
        }.toMap()
        return Scores(markedBad, demoted)
    }

    /** An immutable view of the scores as of the snapshot. */
    class Scores(
        private val marked: Set<Pair<String, Long>>,
        private val demotedChannels: Map<Long, Boolean>,
    ) {
        /** Has this exact channel-in-context been explicitly marked bad? */
        fun markedBad(context: String, channel: Long): Boolean = (context to channel) in marked
        /** Has the channel been demoted (any lane)? Used by the roster, cross-lane. */
        fun demoted(channel: Long): Boolean = channel in demotedChannels

        /**
         * Placement tier for ranking/swapping: 0 clean · 1 demoted · 2 marked-bad.
         */
        fun tier(context: String, channel: Long): Int = when {
            // A mark in this exact context outranks a cross-lane demotion.
            markedBad(context, channel) -> 2
            demoted(channel) -> 1
            else -> 0
        }

        /**
         * Order items by tier, **without reordering anything within a tier** — so the caller's
         * existing order survives. Unknown streams sort as clean. When there are no marks or
         * demotions at all, returns [items] untouched.
         */
        fun <T> rank(context: String, items: List<T>, channelOf: (T) -> Long): List<T> =
            if (marked.isEmpty() && demotedChannels.isEmpty()) items
            else items.sortedBy { tier(context, channelOf(it)) }   // stable → in-group order intact

        /** [rank] for concrete [StreamOption]s. */
        fun rank(context: String, streams: List<StreamOption>): List<StreamOption> =
            rank(context, streams) { it.channel.id }

        /** Short "why" note for the chooser, or null if clean. */
        fun note(context: String, channel: Long): String? =
            if (markedBad(context, channel)) "marked bad" else channelNote(channel)

        /** Cross-lane demotion note for a channel (the roster's badge), or null if clean. */
        fun channelNote(channel: Long): String? = when (demotedChannels[channel]) {
            null -> null
            true -> "marked bad recently"
            false -> "dropped out recently"
        }
    }

    companion object {
        /** How long events are kept: 14 days. */
        const val MAX_AGE_MS: Long = 14L * 24 * 60 * 60 * 1000

        // Points per event (manual counts double), capped per lane context and summed per channel;
        // a channel is demoted once it reaches DEMOTE_AT points.
        private const val AUTO = 1
        private const val MANUAL = 2
        private const val GAME_CAP = 2
        private const val DEMOTE_AT = 4
        private const val MAX_EVENTS = 400

        /**
         * Pure swap helper backing "Mark bad": moves [swapIndex] to the back, then picks the
         * replacement starting at the failed slot's position and wrapping around (excluding the
         * moved stream itself), so repeated marks walk the list in a stable cycle. The first
         * stream that [avoid] doesn't reject is picked; if all are rejected, the first in that
         * order is used. Null when there are fewer than two streams or the index is out of range.
         */
        fun <T> afterMarkingBad(streams: List<T>, swapIndex: Int, avoid: (T) -> Boolean): Pair<List<T>, Int>? {
            if (streams.size < 2 || swapIndex !in streams.indices) return null
            // The marked stream goes last and the others keep their relative order; with 0..4 and
            // a swap at 2 this gives 0,1,3,4,2.
            val rebased = streams.filterIndexed { i, _ -> i != swapIndex } + streams[swapIndex]
            val tail = rebased.indices.toList().dropLast(1) // every slot except the just-condemned last one
            // Read the order starting at the failed slot and wrap around — 2,3,0,1 for a swap at 2
            // of {0,1,2,3,4}; so back-to-back swaps walk the ring instead of bouncing between
            // the same two streams.
            val order = tail.filter { it >= swapIndex } + tail.filter { it < swapIndex }
            // If every remaining stream is rejected, the first slot in wrap order is used, so a
            // non-null result always carries a valid replacement index.
            val pick = order.firstOrNull { !avoid(rebased[it]) } ?: order.first()
            return rebased to pick
        }

        /**
         * Unknown keys in stored events are ignored so that extra fields do not fail the whole
         * load.
         */
        private val json = Json { ignoreUnknownKeys = true }
        private val serializer = ListSerializer(Event.serializer())
    }

    // Every mutation prunes before persisting, so the saved list is always within the window and
    // the cap.
    private fun changed() { prune(); persist() }

    /** Drop expired events; cap the list. Returns whether anything was removed. */
    private fun prune(): Boolean {
        val before = events.size
        val floor = now() - MAX_AGE_MS
        events.removeAll { it.at < floor }
        // The list is sorted oldest-first so the overflow is trimmed from the oldest end; at 405
        // events the five oldest go.
        if (events.size > MAX_EVENTS) { events.sortBy { it.at }; repeat(events.size - MAX_EVENTS) { events.removeAt(0) } }
        return events.size != before
    }

    private fun persist() = save(json.encodeToString(serializer, events))
}
