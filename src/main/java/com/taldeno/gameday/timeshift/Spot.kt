package com.taldeno.gameday.timeshift

/** A position inside the local recording: segment index and presentation timestamp. */
data class Spot(val seg: Int, val pts: Long)
