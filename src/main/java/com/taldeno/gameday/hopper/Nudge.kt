package com.taldeno.gameday.hopper

import com.taldeno.gameday.match.Team

/**
 * One candidate shelf nudge: a notable event in a game.
 *
 * [id] combines the game and the event. [momentary] marks a short-lived nudge,
 * [playable] whether the game can be watched, and [canHop] (defaulting to
 * [playable]) whether the nudge may jump to the game.
 */
data class Nudge(
    val key: String,
    val gameId: String,
    val event: String,
    val text: String,
    val urgent: Boolean,
    val team: Team?,
    val priority: Int,
    val followed: Boolean,
    val momentary: Boolean = false,
    val playable: Boolean = true,
    val canHop: Boolean = playable,
) {
    /**
     * For example, game "g1" and event "goal" give "g1|goal"; a "|" inside either part can make
     * two ids collide.
     */
    val id: String get() = "$gameId|$event"
}
