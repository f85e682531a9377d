package com.taldeno.gameday.vod

/**
 * Sparse cache for a VOD file: remembers every byte range that has been
 * added and answers lookups by actual coverage.
 */
class Chunks {
    /** Stored runs in insertion order: offset -> bytes. */
    private val runs = ArrayList<Pair<Long, ByteArray>>()

    /**
     * Empty arrays are skipped so no run ever has zero length.
     */
    fun add(offset: Long, bytes: ByteArray) {
        if (bytes.isNotEmpty()) runs += offset to bytes
    }

    /** Total number of bytes held across all runs. */
    val size: Long get() = runs.sumOf { (_, b) -> b.size.toLong() }

    /** The byte at `pos`, or -1 if we have never fetched it. */
    fun at(pos: Long): Int {
        // Runs are scanned in insertion order, so where runs overlap the earliest added one
        // answers.
        for ((off, b) in runs) if (pos in off until off + b.size) return b[(pos - off).toInt()].toInt() and 0xff
        return -1
    }

    /** True iff ALL of `pos..pos+len` is held. */
    fun has(pos: Long, len: Long): Boolean {
        var p = pos
        val end = pos + len
        // Walks forward run by run: each step jumps to the end of a run holding p, so overlapping
        // or out-of-order runs still chain. An empty or negative len is always held.
        while (p < end) p = (runs.firstOrNull { p in it.first until it.first + it.second.size } ?: return false).let { it.first + it.second.size }
        return true
    }
}
