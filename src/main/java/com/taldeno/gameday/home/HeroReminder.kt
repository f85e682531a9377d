package com.taldeno.gameday.home

import java.time.Instant

/** A reminder and the start time it is set for. */
data class HeroReminder(val key: String, val start: Instant)
