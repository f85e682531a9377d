package com.taldeno.gameday.tracks.translate

/** One dropdown row: the language, and whether it is a suggestion. */
data class MtListRow(val lang: MtLanguage, val suggested: Boolean)
