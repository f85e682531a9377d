package com.taldeno.gameday.data

/** VOD kinds, each with its API name. */
enum class VodKind(val api: String) { MOVIE("vod"), SERIES("series") }
