package com.taldeno.gameday.home

import java.time.Instant

/** A newly added title and when it was added. */
data class HeroNew(val key: String, val addedAt: Instant)
