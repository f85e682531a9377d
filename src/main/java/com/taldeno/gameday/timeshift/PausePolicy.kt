package com.taldeno.gameday.timeshift

object PausePolicy {

    /** Purely visual: a long pause lowers the light. */
    const val DIM_AFTER_MS = 120_000L
    const val DIM_ALPHA = 0.4f

    fun dimmed(pausedForMs: Long?) = pausedForMs != null && pausedForMs >= DIM_AFTER_MS

    /** A buffered pause keeps the screen on until the buffer is full; a stopped one never does. */
    fun keepScreenOn(kind: ShiftPolicy.PauseKind?, full: Boolean): Boolean = when (kind) {
        // Keeps the screen awake only while the buffer still has room to fill.
        ShiftPolicy.PauseKind.BUFFER -> !full
        ShiftPolicy.PauseKind.STOP -> false
        /* nothing is paused */
        else -> true
    }

    /** How much the buffered pause can keep, sized by the same BufferBudget decision, with a
     *  default rate when none has been measured. */
    fun keptLine(on: Boolean, freeBytes: Long, bytesPerSecond: Long?): String {
        if (!on) return "Off  ·  Play/Pause stops the stream and comes back live"
        // A missing or non-positive measured rate falls back to 625000 bytes per second.
        val rate = bytesPerSecond?.takeIf { it > 0 } ?: 625_000L
        val ceiling = BufferBudget.maxBytes(freeBytes)
        // Minutes come from the target bytes divided by the rate, e.g. 1125000000 bytes at 625000
        // B/s gives 1800 s, shown as 30 min.
        return if (!BufferBudget.enough(ceiling, rate)) "Not enough free space on this TV for it right now"
        else "About ${Math.round(BufferBudget.target(ceiling, rate).toDouble() / rate / 60)} min kept on this TV"
    }
}
