/*
 * Keeps the newest capacity log lines in a fixed array, each prefixed with a local-time stamp. add
 * formats the line outside the lock and writes it under the lock, overwriting the oldest line once
 * the array is full; last copies the newest lines out, oldest first.
 */
package com.taldeno.gameday.diag

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** In-memory ring of timestamped "LEVEL/Tag: msg" lines. O(1) add, never reallocates. Thread-safe. */
class LogBuffer(val capacity: Int = CAPACITY, private val clock: () -> Long = { System.currentTimeMillis() }, private val zone: ZoneId = ZoneId.systemDefault()) {
    private val ring = arrayOfNulls<String>(capacity)
    private var next = 0
    private var count = 0

    val size: Int get() = synchronized(this) { count }

    fun add(level: Char, tag: String, msg: String) {
        // Lines over 1000 characters keep their first 1000 plus an ellipsis.
        val trimmed = if (msg.length > MAX_LINE) msg.take(MAX_LINE) + "…" else msg
        val line = "${STAMP.format(Instant.ofEpochMilli(clock()).atZone(zone))} $level/$tag: $trimmed"
        synchronized(this) {
            ring[next] = line
            next = (next + 1) % capacity
            if (count < capacity) count++
        }
    }

    /** The most recent [n] lines, oldest first. */
    fun last(n: Int = capacity): List<String> = synchronized(this) {
        val take = n.coerceIn(0, count)
        // With capacity 2000, next 5 and take 3, indices 2, 3 and 4 are read; adding capacity
        // keeps the index non-negative.
        List(take) { i -> ring[(next - take + i + capacity) % capacity]!! }
    }

    companion object {
        const val CAPACITY = 2000
        const val MAX_LINE = 1000
        private val STAMP = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS", Locale.ROOT)
    }
}
