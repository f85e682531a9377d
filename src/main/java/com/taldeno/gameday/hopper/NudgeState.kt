package com.taldeno.gameday.hopper

/**
 * Remembered nudge state: the debounce clock (lastAt), the set of fired tokens, the
 * remembered score pair per key (scores), and the moment each token first became
 * due (dueSince).
 */
data class NudgeState(
    val lastAt: Long = Long.MIN_VALUE / 2,
    val fired: Set<String> = emptySet(),
    val scores: Map<String, Pair<String?, String?>> = emptyMap(),
    val dueSince: Map<String, Long> = emptyMap(),
)
