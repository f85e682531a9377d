/*
 * Holds one episode's season, number, title, plot, duration in seconds, still and extension.
 */
package com.taldeno.gameday.data

data class Episode(
    val id: Long,
    val season: Int,
    val number: Int,
    val title: String,
    val plot: String,
    val durationSecs: Long,
    val still: String?,
    val ext: String,
)
