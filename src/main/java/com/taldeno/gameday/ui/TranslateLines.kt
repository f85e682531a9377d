package com.taldeno.gameday.ui

/** One translated line: the source line, if known, and its English. */
data class TranslateLines(val native: String?, val english: String)
