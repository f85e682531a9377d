package com.taldeno.gameday.tracks.translate

/**
 * One line of text: [prefix], then the [source] the line is about, then [suffix] (empty by default).
 */
data class Part(val prefix: String, val source: String, val suffix: String = "")
