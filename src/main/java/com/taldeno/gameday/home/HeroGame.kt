package com.taldeno.gameday.home

import java.time.Instant

/** A followed game, with its start and whether it is live now. */
data class HeroGame(val key: String, val start: Instant, val live: Boolean)
