package com.taldeno.gameday.ui

/**
 * Returning null lets every tile in a strip reuse any other tile's composition.
 */
internal class TileContentType(private val items: List<SportsPicker.Tile>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // All tiles share one content type; the lookup only checks the index.
        items[index]
        return null
    }
}
