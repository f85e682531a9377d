package com.taldeno.gameday.tracks.translate

// Counts quick successive taps to unlock labs. No Android dependencies
class LabsTap(private val needed: Int = 7, private val gapMs: Long = 2_000L) {
    private var count = 0
    private var last = 0L

    // True once `needed` taps arrive each within gapMs of the previous; the count then resets
    fun press(now: Long): Boolean {
        // The first press starts from last = 0, so it counts as 1 unless now is within gapMs of
        // zero.
        count = if (now - last <= gapMs) count + 1 else 1
        last = now
        if (count >= needed) { count = 0; return true }
        return false
    }

    /**
     * After an unlock count is 0, so left reads needed again.
     */
    val left get() = needed - count
}
