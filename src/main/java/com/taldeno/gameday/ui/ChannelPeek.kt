package com.taldeno.gameday.ui

import com.taldeno.gameday.data.Programme

// Pure policy for channel peeking: how D-pad control becomes the
// channel the user watches, and when the change commits.
object ChannelPeek {
    // How long a peek sits still before the jump commits.
    const val COMMIT_AFTER_MS = 1500L

    // A guide fetch waits this long after the peek last moved.
    const val GUIDE_AFTER_MS = 500L

    // Minimum spacing between guide fetches.
    const val GUIDE_GAP_MS = 1000L

    // One D-pad press at time `now`. `current` is the channel on screen.
    // UP and DOWN always control playback: the first press starts peeking
    // from the channel on screen, and every press moves the target by one
    // and restarts the peek (wrapping in `size`, the whole lineup
    // length). OK commits the move immediately; BACK just stands down.
    fun press(peek: Peek?, key: PeekKey, current: Int, size: Int, now: Long): PeekStep = when (key) {
        PeekKey.UP, PeekKey.DOWN -> {
            val delta = if (key == PeekKey.UP) -1 else 1

            // With an empty lineup there is nothing to peek at, but the press is still consumed.
            if (size <= 0) {
                PeekStep(null, null, true)
            } else {
                // A running peek moves from its own index, not from the channel on screen, so
                // presses accumulate.
                PeekStep(Peek(move(peek?.index ?: current, delta, size), now), null, true)
            }
        }

        PeekKey.OK -> {
            if (peek != null) {
                // OK with nothing to change commits null and only ends the peek.
                PeekStep(null, target(peek, current), true)
            } else {
                PeekStep(null, null, false)
            }
        }

        // Back outside a peek is not consumed, so the caller can still
        // handle it.
        PeekKey.BACK -> PeekStep(null, null, peek != null)

        PeekKey.OTHER -> PeekStep(null, null, false)
    }

    // Time passing with no input: hold a fresh peek, commit a peek once
    // its commit time has passed.
    fun idle(peek: Peek?, current: Int, now: Long): PeekStep {
        return if (peek == null) {
            PeekStep(null, null, false)
        } else if (now < peek.commitAt) {
            // A peek that has not reached its commit time is handed back unchanged.
            PeekStep(peek, null, false)
        } else {
            PeekStep(null, target(peek, current), false)
        }
    }

    // When a peek may have a guide fetched: GUIDE_AFTER_MS after it last
    // moved, and no sooner than GUIDE_GAP_MS after the previous fetch.
    fun guideAt(peek: Peek, lastAskAt: Long?): Long {
        // Long.MIN_VALUE makes the gap term lose when there was no earlier fetch, e.g. movedAt
        // 1000 gives 1500.
        return maxOf(peek.movedAt + GUIDE_AFTER_MS, lastAskAt?.plus(GUIDE_GAP_MS) ?: Long.MIN_VALUE)
    }

    // Overlay label for a peeked channel, e.g. "14 / 52".
    fun position(index: Int, size: Int): String = "${index + 1} / $size"

    // What the overlay lists: programmes still running after `nowSec`.
    // Not filtered by start, so the one on now stays. Open-ended entries
    // (stop 0) always stay.
    fun upcoming(programmes: List<Programme>, nowSec: Long): List<Programme> {
        // A programme whose stop equals nowSec has ended and is dropped.
        return programmes.filterNot { it.stop != 0L && it.stop <= nowSec }
    }

    // Step from `from` by `delta`, wrapping in `size`. Out-of-range
    // positions start from the ends: forward lands on `delta - 1`,
    // backward counts from the end of the list.
    internal fun move(from: Int, delta: Int, size: Int): Int = when {
        // In range, wrap with mod so that, e.g., from 0 with delta -1 in size 52 lands on 51.
        from in 0..<size -> (from + delta).mod(size)
        // An out-of-range start moving forward lands on delta - 1, e.g. 0 for one step.
        delta > 0 -> (delta - 1).mod(size)
        else -> (delta + size).mod(size)
    }

    // The peeked channel, or null when it is already on screen.
    private fun target(peek: Peek, current: Int): Int? {
        // Null tells the caller no channel change is needed.
        return if (peek.index == current) null else peek.index
    }
}
