package com.taldeno.gameday.lineup

/**
 * An on-now entry with an optional count.
 */
class OnNowItem(
    val count: Int?,
)
