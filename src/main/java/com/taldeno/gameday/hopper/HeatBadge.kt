package com.taldeno.gameday.hopper

/** A heat tag on a game, with its label. */
data class HeatBadge(val heat: Heat, val label: String)
