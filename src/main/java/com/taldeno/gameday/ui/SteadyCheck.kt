package com.taldeno.gameday.ui

/**
 * Judges whether a stream has become steady: the playhead must keep climbing
 * while ready for a whole window, and a window that never clears gives up.
 */
class SteadyCheck(private val start: Long) {
    enum class Verdict { WAIT, STEADY, TOO_LONG }

    private var last: Long? = null
    private var steadySince = -1L

    fun sample(now: Long, ready: Boolean, progress: Long): Verdict {
        val old = last
        // The first ready sample has nothing to compare against, so it never counts as movement.
        val moved = ready && old != null && progress != old
        last = if (ready) progress else null
        // Any sample that isn't moving restarts the steady window from scratch.
        if (!moved) steadySince = -1
        else if (steadySince < 0) steadySince = now
        // STEADY takes precedence, so a window completing after MAX_MS still reports STEADY.
        if (steadySince >= 0 && now - steadySince >= STEADY_MS) return Verdict.STEADY
        // Measured from construction, not from the first sample.
        return if (now - start >= MAX_MS) Verdict.TOO_LONG else Verdict.WAIT
    }

    companion object {
        /** How long the playhead must keep climbing before we trust the stream. */
        const val STEADY_MS = 5_000L

        /** How long before the check stops waiting. */
        const val MAX_MS = 30_000L

        /** How often to sample. */
        const val SAMPLE_MS = 500L
    }
}
