package com.taldeno.gameday.lineup

/**
 * One row of the Watch rail: a channel, a heading over a bucket, or a note.
 */
sealed class RailRow(val key: String) {
    /**
     * A minor header marks a lesser heading than a plain one.
     */
    class Header(key: String, val label: String, val minor: Boolean = false) : RailRow(key)
    class Note(key: String, val label: String) : RailRow(key)
    /**
     * An item's key is always its source's key, so two rows for one source share a key.
     */
    class Item(
        val source: TvSource,
        val label: String,
        val count: Int?,
        /** Words shown beside the label rather than in it. */
        val tags: String = "",
        val hideGroup: String? = null,
        val fold: Boolean? = null,
        val nested: Boolean = false,
    ) : RailRow(source.key)
}
