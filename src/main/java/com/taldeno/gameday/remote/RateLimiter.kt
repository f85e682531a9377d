package com.taldeno.gameday.remote

import java.util.ArrayDeque

/**
 * Sliding-window limit: at most [limit] allowed calls within any [windowMs].
 */
class RateLimiter(private val limit: Int, private val windowMs: Long) {
    private val times = ArrayDeque<Long>()

    @Synchronized fun allow(now: Long): Boolean {
        // Drops records at least [windowMs] old; a call exactly [windowMs] after another no longer
        // counts against it.
        while (times.isNotEmpty() && now - times.first >= windowMs) times.removeFirst()
        if (times.size >= limit) return false
        times.addLast(now); return true
    }

    /** Whole seconds until the oldest record ages out, at least 1. */
    @Synchronized fun retryAfterSeconds(now: Long): Int =
        times.peekFirst()?.let { (((it + windowMs - now) + 999) / 1000).toInt().coerceAtLeast(1) } ?: 1
}
