package com.taldeno.gameday.ui

/** The header buttons a landing can rest on. */
enum class HeaderSpot { COG, SEARCH }
