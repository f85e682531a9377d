package com.taldeno.gameday.data

/** The URL form a provider uses for timeshift streams. */
enum class TimeshiftForm { PATH, PHP }
