package com.taldeno.gameday.timeshift

import kotlin.math.max
import kotlin.math.min

/*
 * The ring byte maths as pure functions of (absolute position, capacity) -- no
 * player state, no clock.
 */
object RingMath {
    const val PACKET = 188
    const val PTS_PER_SECOND = 90_000L
    const val PTS_WRAP = 1L shl 33

    fun ringPos(abs: Long, capacity: Long): Long
        = abs % capacity
    /*
     * The oldest byte still in the ring.
     */
    fun oldestKept(head: Long, capacity: Long): Long
        = (head - capacity).coerceAtLeast(0)
    /*
     * How many times the writer has lapped the ring.
     */
    fun wraps(head: Long, capacity: Long): Long
        = head / capacity
    /*
     * How much of a [len]-byte write at [abs] lands before the ring's end.
     */
    fun firstSpan(abs: Long, len: Int, capacity: Long): Int
        = min(len.toLong(), capacity - abs % capacity).toInt()
    /*
     * Seek points sit on 188-byte packet bounds.
     */
    fun alignDown(abs: Long): Long
        = abs - abs % PACKET
    /*
     * The next packet bound at or after [abs].
     */
    fun alignUp(abs: Long): Long
        = alignDown(abs + PACKET - 1)
    /*
     * The highest position that may be written: one capacity past the protected
     * byte less [keepBack]; unlimited while nothing is protected.
     */
    fun writeLimit(capacity: Long, protectFrom: Long?, keepBack: Long): Long
        = if (protectFrom == null) Long.MAX_VALUE
        else capacity + (protectFrom - keepBack).coerceAtLeast(0)

    /*
     * Whether [len] bytes at [head] stay within the write limit.
     */
    fun hasRoom(head: Long, len: Int, capacity: Long, protectFrom: Long?, keepBack: Long): Boolean
        = head + len <= writeLimit(capacity, protectFrom, keepBack)
    /*
     * The distance to the write limit.
     */
    fun freeBytes(head: Long, capacity: Long, protectFrom: Long?, keepBack: Long): Long {
        val limit = writeLimit(capacity, protectFrom, keepBack)
        // The unlimited value is passed through unchanged, because subtracting [head] from it
        // would turn an unbounded amount into a finite number.
        return if (limit == Long.MAX_VALUE) Long.MAX_VALUE else (limit - head).coerceAtLeast(0)
    }
    /*
     * Where a ring read starts: [backoffMs] of media before the key frame, in
     * bytes. Clamped into [floor, keyOffset].
     */
    fun readFrom(keyOffset: Long, bytesPerSecond: Long, backoffMs: Long, floor: Long): Long
        = max(alignDown(keyOffset - bytesPerSecond * backoffMs / 1000), alignUp(floor)).coerceAtMost(keyOffset)

    /*
     * Lifts a wrapped 33-bit PTS onto the lap closest to [last].
     */
    fun unwrap(raw: Long, last: Long?): Long {
        if (last == null) return raw
        // [lap] is the lap whose middle lies nearest [last]; the candidates on that lap and the
        // one before are compared.
        val lap = Math.floorDiv(last + PTS_WRAP / 2, PTS_WRAP)
        val below = (lap - 1) * PTS_WRAP + raw
        val above = raw + lap * PTS_WRAP
        // When the two candidates are equally far from [last], the higher one wins.
        return if (Math.abs(below - last) >= Math.abs(above - last)) above else below
    }

    fun ptsToMs(pts: Long): Long
        = pts / 90

    fun msToPts(ms: Long): Long
        = ms * 90
}
