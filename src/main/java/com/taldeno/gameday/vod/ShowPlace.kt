package com.taldeno.gameday.vod

import kotlinx.serialization.Serializable

/**
 * Where a user was inside one show, stored per [seriesId].
 *
 * - [season] is the season the page was on.
 * - [focused] is the id of the episode the user last focused.
 * - [started] is the id of the episode last started, at [startedAt].
 * - [updatedAt] is when this place was last written.
 */
@Serializable
data class ShowPlace(
    val seriesId: Long,
    val season: Int = 0,
    val focused: Long? = null,
    val started: Long? = null,
    val startedAt: Long = 0L,
    val updatedAt: Long = 0L,
)
