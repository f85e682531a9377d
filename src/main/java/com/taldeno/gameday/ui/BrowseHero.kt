package com.taldeno.gameday.ui

import com.taldeno.gameday.data.VodRows

/** The focused tile's meta line: year, rating, and genre as the readable top
 *  two, else the literal string when it's short enough (≤24). */
object BrowseHero {
    /**
     * Null parts are dropped. The raw genre is used only when genresOf yields nothing, e.g. "2019
     * ·  ★ 7.5  ·  Drama & Crime".
     */
    fun meta(year: String?, rating: Double?, genre: String?): String = listOfNotNull(
        year,
        rating?.let { "★ %.1f".format(it) },
        VodRows.genresOf(genre).take(2).joinToString(" & ").ifEmpty { null }
            ?: genre?.takeIf { it.length <= 24 },
    ).joinToString("  ·  ")
}
