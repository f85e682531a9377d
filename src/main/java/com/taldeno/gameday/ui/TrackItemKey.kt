package com.taldeno.gameday.ui

import com.taldeno.gameday.tracks.TrackInfo

/** Content type per track row; rows carry no content type. */
private class TrackItemKey(
    private val items: List<TrackInfo>,
) : (Int) -> Any? {
    /**
     * Indexing first makes an out-of-range index throw here, as it would for a row with content.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
