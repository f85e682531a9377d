package com.taldeno.gameday.ui

import com.taldeno.gameday.sports.f1.Feed

/** Key provider for the feed strip: passes each index and its feed to [key]. */
class FeedStripKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Feed>,
) : (Int) -> Any {
    /**
     * An index outside items throws before key is called, so key only ever sees an existing feed.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
