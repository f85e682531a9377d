package com.taldeno.gameday.timeshift

/**
 * How much of the ring to use, and how big the file gets — the file is only made as big as the
 * space we have decided to use, and grows as the buffer fills, rather than setting a big ring
 * aside up front. All pure functions — [maxBytes] takes the free space as a number, so the
 * silo's decisions can be tested without touching a real filesystem.
 */
internal object BufferBudget {

    /**
     * Binary units: MB is 1,048,576 bytes, and RESERVE is 1.5 GB.
     */
    const val MB = 1024L * 1024
    const val GB = 1024L * MB

    /** Don't dip into this much free space, whatever the buffer wants to use. */
    const val RESERVE = 1536 * MB
    /** Don't start a buffer at all with less useful than this on offer. */
    const val MIN_MS = 5 * 60_000L
    /** The buffer you're after, space permitting. */
    const val WANT_MS = 30 * 60_000L

    /** The most to keep clear behind the writer's head — see [keepBack]. */
    const val KEEP_BACK_MS = 30_000L
    /** The most free space needed before the writer resumes — see [resumeFree]. */
    const val RESUME_MS = 60_000L

    /** The cap on a buffer whose free space is plentiful. */
    const val BIG_CAP = 2 * GB
    /** Above this much free space the cap is [BIG_CAP]. */
    const val BIG_FREE = 8 * GB
    /** The cap on a tight buffer, about 1.2 GB. */
    const val SMALL_CAP = 1_288_490_188L

    /** How long the stream is measured for. */
    const val MEASURE_MS = 20_000L

    /** We start out this big, and grow one [GROW_STEP] at a time as we write. */
    const val START = 256 * MB
    /**
     * With START and GROW_STEP both 256 MB, a 2 GB target is reached after seven growth steps.
     */
    const val GROW_STEP = 256 * MB
    /**
     * GROW_CHUNK is not used by any function shown in this object.
     */
    const val GROW_CHUNK = 32 * MB

    /** How many bytes we should use given that much free space */
    fun maxBytes(freeBytes: Long): Long {
        // The cap switches on strictly more than BIG_FREE, so exactly 8 GB free still gets
        // SMALL_CAP, giving min(8 GB − 1.5 GB, ~1.2 GB) ≈ 1.2 GB.
        val cap = if (freeBytes > BIG_FREE) BIG_CAP else SMALL_CAP
        // A negative margin (free space under RESERVE) clamps to zero, so enough() and canStart()
        // then refuse any stream with a positive rate.
        return RingMath.alignDown(minOf(freeBytes - RESERVE, cap).coerceAtLeast(0))
    }

    /** Bytes in [ms] of a stream running at [bytesPerSecond]. */
    fun bytesFor(ms: Long, bytesPerSecond: Long): Long = bytesPerSecond * ms / 1000

    /** Can [maxBytes] hold at least [MIN_MS] of the stream? */
    fun enough(maxBytes: Long, bytesPerSecond: Long): Boolean =
        maxBytes >= bytesFor(MIN_MS, bytesPerSecond)

    /**
     * Is there space to start a ring?
     * If the rate is unknown, [ASSUMED_BYTES_PER_SECOND] (5 Mb/s) is used instead.
     */
    fun canStart(maxBytes: Long, knownBytesPerSecond: Long?): Boolean {
        // At the assumed 625,000 B/s, MIN_MS needs 625,000 × 300 = 187,500,000 bytes, about 179
        // MB.
        val bytesPerSecond = when {
            // A zero or negative measured rate counts as unknown, since it would make bytesFor
            // give zero and let any ring pass.
            knownBytesPerSecond != null && knownBytesPerSecond > 0 -> knownBytesPerSecond
            else -> BufferBudget.ASSUMED_BYTES_PER_SECOND
        }
        // Qualified names here resolve to the same members as the bare ones.
        return BufferBudget.enough(maxBytes, bytesPerSecond)
    }

    /** Size of the ring when it opens. */
    fun startBytes(maxBytes: Long): Long = RingMath.alignDown(minOf(START, maxBytes))

    /** The size to grow towards: [WANT_MS] of the stream, capped at [maxBytes]. */
    fun target(maxBytes: Long, bytesPerSecond: Long): Long =
        RingMath.alignDown(minOf(maxBytes, bytesFor(WANT_MS, bytesPerSecond)))

    /** grow from capacity a step at a time ( till the long - running target is reached ) */
    fun nextSize(capacity: Long, target: Long, step: Long): Long =
        RingMath.alignDown(minOf(target, capacity + step))

    /**
     * Are we getting near the end of the capacity?
     * True when there is still room to grow and the head is within half a [step] of the end.
     */
    fun dueToGrow(head: Long, len: Int, capacity: Long, target: Long, step: Long): Boolean =
        target > capacity &&
            head <= capacity &&
            capacity - (head + len) < step / 2

    /** how far back the writer must keep for the viewers ( at most [KEEP_BACK_MS], and a fifth of the ring ) */
    fun keepBack(capacity: Long, bytesPerSecond: Long): Long =
        if (bytesPerSecond <= 0) capacity / 5
        else RingMath.alignDown(minOf(capacity / 5, bytesFor(KEEP_BACK_MS, bytesPerSecond)))

    /** free space required to resume the writer ( at most [RESUME_MS], and a quarter of the ring ) */
    fun resumeFree(capacity: Long, bytesPerSecond: Long): Long =
        if (bytesPerSecond <= 0) capacity / 4
        else minOf(capacity / 4, bytesFor(RESUME_MS, bytesPerSecond))

    /** Whole minutes of stream that [bytes] holds. */
    fun minutes(bytes: Long, bytesPerSecond: Long): Long =
        if (bytesPerSecond > 0) bytes / bytesPerSecond / 60 else 0L

    /** assumed 5 mbps stream */
    const val ASSUMED_BYTES_PER_SECOND = 625_000L
}
