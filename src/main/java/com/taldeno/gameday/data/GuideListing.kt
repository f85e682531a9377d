package com.taldeno.gameday.data

/**
 * A programme slot as the server sent it, before its times are reconciled.
 *
 * Both times travel as a pair, the wall-clock [startText] and the epoch [startStamp]. The pair is
 * what [GuideClock] checks to find which clock the server was in, which is why we keep both.
 *
 * Missing fields come through as null / 0.
 */
data class GuideListing(
    val title: String,
    val startText: String?,
    val endText: String?,
    val startStamp: Long,
    val stopStamp: Long,
)
