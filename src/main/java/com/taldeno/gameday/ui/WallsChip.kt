package com.taldeno.gameday.ui

// Live count and caption shown on the walls chip.
data class WallsChip(val live: Int, val caption: String?)
