/*
 * Defines tip cards, each naming the usage event that teaches it and how many counts mark it
 * learned; sportsOnly flags the two sports-only cards.
 */
package com.taldeno.gameday.home

enum class HowTo(
    val title: String,
    val event: UseEvent,
    val times: Int,
    val sportsOnly: Boolean = false,
) {
    HOPPER("Channel Hopper", UseEvent.HOPPER_OPENED, 2),
    PHONE("Phone Buddy", UseEvent.PHONE_PAIRED, 1),
    /**
     * PEEK needs three counts: with PEEK_USED at 2 learned is false, at 3 true.
     */
    PEEK("Peek before you switch", UseEvent.PEEK_USED, 3),
    REWIND("Pause & rewind live TV", UseEvent.LIVE_PAUSED, 1),
    WALLS("Walls", UseEvent.WALL_OPENED, 1, sportsOnly = true),
    NUMBERS("Favourites by number", UseEvent.TUNED_BY_NUMBER, 1),
    SPOILERS("Spoiler-free mode", UseEvent.SCORES_CHANGED, 1, sportsOnly = true),
    TRANSLATE("Translated subtitles", UseEvent.TRANSLATE_DOWNLOADED, 1),
    ;

    /** Learned once the event has been counted at least [times] times. */
    fun learned(counts: Map<UseEvent, Int>): Boolean = (counts[event] ?: 0) >= times
}
