package com.taldeno.gameday.data

/** Watches one download for a stall, fed the byte count as it arrives. Decides against nothing but
 *  those bytes and the clock. */
class DownloadWatch(
    private val rules: StallRules,
    private val startMs: Long,
    private val fromBytes: Long,
    private val total: Long,
    private val lastTry: Boolean,
) {
    /**
     * Only growth past the resume point counts as progress, so a partial file is not mistaken for
     * fresh data.
     */
    private var bytes = fromBytes
    private var lastByteMs = startMs

    /** A chunk arrived; [doneBytes] counts the whole file, partial included. */
    @Synchronized
    fun progress(nowMs: Long, doneBytes: Long) {
        // A repeated or smaller count leaves the stall clock running.
        if (doneBytes > bytes) {
            bytes = doneBytes
            lastByteMs = nowMs
        }
    }

    /** Stop the download when this names a cause. */
    @Synchronized
    fun verdict(nowMs: Long): String? {
        val gap = nowMs - lastByteMs
        // On the last try only the longer stall limit applies and the slow-speed check is skipped.
        if (gap >= if (lastTry) rules.lastStallMs else rules.stallMs) return "no data for ${gap / 1000} s"
        if (lastTry || total <= 0L) return null
        val elapsed = nowMs - startMs
        val fetched = bytes - fromBytes
        if (elapsed < rules.slowAfterMs || fetched <= 0L) return null
        val remaining = (total - bytes).coerceAtLeast(0L)
        // For example 30 MB left at 10 MB fetched in 20 s gives an eta of 60 s.
        val eta = remaining * elapsed / fetched
        // Elapsed plus eta is judged against the whole limit, not the eta alone.
        return if (elapsed + eta > rules.slowLimitMs) "too slow, ${eta / 1000} s to go" else null
    }
}
