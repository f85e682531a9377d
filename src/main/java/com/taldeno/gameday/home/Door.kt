package com.taldeno.gameday.home

/**
 * The four doors into the app. Their *order* may be derived from whether the
 * household follows sports (see [Doors.order]).
 */
enum class Door { SPORTS, LIVE_TV, MOVIES, SHOWS }
