/*
 * Looks up the row at an index and returns the content type the function gives it.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.GameRow

class SportsScreenContentType(
    private val contentType: (GameRow) -> Any?,
    private val items: List<GameRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
