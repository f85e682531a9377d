package com.taldeno.gameday.vod

import com.taldeno.gameday.data.VodCopy
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodTitle
import com.taldeno.gameday.data.VodVersions

/** Rescues a stream that won't start: when slow, it first steps down to a lighter copy, otherwise
 *  (or when no lighter copy is left) it falls back to another copy of the title.
 *
 *  The strategy is [VodVersions]'s business; getting back is ours. A step-down keeps the copy it
 *  came from for an undo; a fallback has no way back. */
class CopyRescue {
    /**
     * Ids pile up across rescues and are never cleared.
     */
    private val failed = HashSet<Long>()
    private var undo: VodCopy? = null
    private var wentBack = false

    /** The copy the last step-down came from, if any. */
    fun getUndo(): VodCopy? = undo

    suspend fun rescue(title: VodTitle?, playing: VodItem, slow: Boolean, start: suspend (VodCopy) -> Boolean): Move =
        rescue(title, playing, slow, false, start)

    /** Move off [playing] after it failed. [start] is called with each candidate and answers whether
     *  it began. With [slow], step-downs from the playing copy are tried first; after that (unless
     *  [stepDownOnly]) a fallback is picked from the copies that haven't failed yet. Candidates which
     *  fail are remembered, so the same copy isn't tried twice. Returns what moved — or that nothing
     *  could. */
    suspend fun rescue(title: VodTitle?, playing: VodItem, slow: Boolean, stepDownOnly: Boolean, start: suspend (VodCopy) -> Boolean): Move {
        // The failing copy is recorded first, so no fallback in this or a later call can pick it
        // again.
        failed += playing.id
        // Cleared up front, so a fallback or give-up leaves no undo behind.
        undo = null
        val copy = title?.copyOf(playing) ?: return Move.GiveUp
        while (true) {
            // A lighter copy that already failed counts as none left, so the loop moves on to a
            // fallback.
            val lighter = if (slow) VodVersions.stepDown(title, copy)?.takeUnless { it.item.id in failed } else null
            if (lighter != null) {
                if (start(lighter)) {
                    // After one goBack, later step-downs keep no undo.
                    if (!wentBack) undo = copy
                    return Move.StepDown(lighter, copy)
                }
                // The step-down is always tried again from the same copy, which now yields null
                // for this item.
                failed += lighter.item.id
                continue
            }
            if (stepDownOnly) return Move.GiveUp
            val other = VodVersions.fallback(title, copy, failed) ?: return Move.GiveUp
            // Each failed fallback grows the exclusion set, so the loop ends once fallback returns
            // null.
            return if (start(other)) Move.Fallback(other) else { failed += other.item.id; continue }
        }
    }

    /** Take back what [rescue] came from — once. Clears the undo, so a second undo finds nothing,
     *  and later step-downs keep no undo. */
    fun goBack(): VodCopy? = undo?.also { undo = null; wentBack = true }

    /** Forgets the undo. */
    fun dropUndo() { undo = null }

    sealed interface Move {
        data class StepDown(val to: VodCopy, val from: VodCopy) : Move
        data class Fallback(val to: VodCopy) : Move
        data object GiveUp : Move
    }
}
