/*
 * Holds an episode's id, season and number, with a title defaulting to empty.
 */
package com.taldeno.gameday.tracks.own

data class EpisodeRef(
    val id: Long,
    val season: Int,
    val number: Int,
    val title: String = "",
)
