/*
 * Groups GameView entries under a title, optionally tied to one LocalDate.
 */
package com.taldeno.gameday

import java.time.LocalDate

data class GameRow(val title: String, val games: List<GameView>, val day: LocalDate? = null)
