/*
 * Content-type callback for the feed strip, built over its feed list and indexed by position.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.sports.f1.Feed

/** Content-type provider for the feed strip; every item has the null content type. */
class FeedStripContentType(
    private val items: List<Feed>,
) : (Int) -> Any? {
    /**
     * Returns null for every index, so the lazy list treats all items as one reusable content
     * type.
     */
    override fun invoke(index: Int): Any? {
        // The item is still read, so an out-of-range index fails here.
        items[index]
        return null
    }
}
