package com.taldeno.gameday.home

import java.time.Instant

/** Part-watched title; [habit] defaults to the title's own key. */
data class HeroTitle(
    val key: String,
    val fraction: Double,
    val lastAt: Instant,
    val habit: String = key,
)
