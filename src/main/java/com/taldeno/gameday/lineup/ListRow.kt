/*
 * Wraps one row of a channel list, so callers can get ids, favourite status and the channel to
 * play without caring whether the row is a grouped lineup entry or a single channel.
 */
package com.taldeno.gameday.lineup

import com.taldeno.gameday.data.LiveChannel

/**
 * One row of a channel list: a lineup [entry] with its variants, or a raw channel when [entry] is
 * null. [logo] is the channel whose logo the row shows.
 */
class ListRow(val key: String, val name: String, val logo: LiveChannel, val entry: TvChannel?) {
    /** Every variant's channel id. */
    val ids: List<Long> get() = entry?.variants?.map { it.id } ?: listOf(logo.id)

    fun isFavorite(favorites: Set<Long>): Boolean = ids.any { it in favorites }

    /** The channel to play: the entry's best variant, or the raw channel. */
    fun forPlayer(): LiveChannel = entry?.best ?: logo
}
