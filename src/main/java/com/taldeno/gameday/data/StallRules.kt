/*
 * Four millisecond durations with defaults, overridable one at a time through copy.
 */
package com.taldeno.gameday.data

data class StallRules(
    val stallMs: Long = 8_000,
    val slowAfterMs: Long = 10_000,
    val slowLimitMs: Long = 60_000,
    val lastStallMs: Long = 30_000,
)
