/*
 * Names the three faces a tile can take: FEED, COURT and GAME.
 */
package com.taldeno.gameday.walls

enum class TileFace { FEED, COURT, GAME }
