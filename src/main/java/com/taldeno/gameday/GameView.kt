/*
 * Bundles a Game with its StreamOption list and a favorite flag.
 */
package com.taldeno.gameday

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.StreamOption

data class GameView(val game: Game, val streams: List<StreamOption>, val favorite: Boolean)
