package com.taldeno.gameday.ui

/**
 * Returning null puts every row in one content type, so rows can reuse each other's layouts.
 */
internal class LeagueRowContentType(private val items: List<SportsPicker.Row>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // All rows share one content type; the lookup only checks the index.
        items[index]
        return null
    }
}
