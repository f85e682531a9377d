package com.taldeno.gameday.catchup

import java.time.Instant

/** One chance to replay the programme already on this channel. */
data class RestartOption(
    val streamId: Long,
    val archiveDays: Int,
    val title: String,
    val start: Instant,
)
