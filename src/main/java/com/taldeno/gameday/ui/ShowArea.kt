package com.taldeno.gameday.ui

/** Areas of the show page. */
enum class ShowArea { HERO, RAIL, LIST }
