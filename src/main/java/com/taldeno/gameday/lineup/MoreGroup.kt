package com.taldeno.gameday.lineup

import com.taldeno.gameday.data.LiveChannel

/** A provider group outside the networks: streaming services, 24/7 loops or everything else. */
data class MoreGroup(
    val categoryId: String,
    val country: String,
    val title: String,
    /** The section most of its channels fall in. */
    val section: TvSection,
    val channels: List<LiveChannel>,
)
