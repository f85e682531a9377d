package com.taldeno.gameday.hopper

/**
 * Recall of the last places left. A real move records the slot left at the front of [back];
 * a hop that stays on the same slot (or has no origin) only removes the target from [back].
 *
 * Immutable value; [pop] returns the successor state with the target. [chip] shows the last
 * place for [CHIP_MS] and then expires, while [pop] keeps working as long as [back] holds the
 * entry. [STEPS] is how many entries [back] keeps.
 */
data class HopHistory(
    /** Slots left behind, most recent first. */
    val back: List<Slot> = emptyList(),
    /** Time of the last recorded move or pop — what the [chip] expiry runs against. */
    val at: Long = 0L,
) {
    /**
     * A hop from [from] (the slot we left) to [to]. A real move puts [from] in front, drops any
     * other copies of [from] and [to] from the trail and keeps at most [STEPS] entries. Otherwise
     * only [to] is removed from the trail.
     */
    fun hopped(from: Slot?, to: Slot, now: Long): HopHistory {
        // A self-hop or unknown origin leaves at unchanged, so an existing chip keeps its original
        // expiry.
        if (from == null || from.key == to.key) return copy(back = back.filterNot { it.key == to.key })
        // With back [B, C] and a hop from A to C, back becomes [A, B]; at most STEPS entries
        // survive.
        return HopHistory(
            back = (listOf(from) + back.filterNot { it.key == from.key || it.key == to.key }).take(STEPS),
            at = now,
        )
    }

    /** The successor state and the slot to return to, or null when nothing is recorded. */
    fun pop(now: Long): Pair<HopHistory, Slot>? {
        val target = back.firstOrNull() ?: return null
        // Popping resets at, so the next entry becomes the chip for a fresh CHIP_MS.
        return HopHistory(back.drop(1), now) to target
    }

    /** The slot to show as a hint — dropped after [CHIP_MS]; [pop] works as long as [back] holds it. */
    fun chip(now: Long): Slot? = back.firstOrNull()?.takeIf { now - at in 0..CHIP_MS }

    /** When [chip] expires, or null when there is no chip. */
    fun chipUntil(now: Long): Long? = if (chip(now) != null) at + CHIP_MS else null

    companion object {
        /**
         * The range check in chip also hides the chip when now is earlier than at.
         */
        const val CHIP_MS = 60_000L
        const val STEPS = 2
    }
}
