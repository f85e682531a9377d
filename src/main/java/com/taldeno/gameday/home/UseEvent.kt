/*
 * Events counted by UsageCodec, saved by name, so renaming one loses its count.
 */
package com.taldeno.gameday.home

/** Events counted by [UsageCodec]. */
enum class UseEvent {
    HOPPER_OPENED,
    PHONE_PAIRED,
    PEEK_USED,
    LIVE_PAUSED,
    WALL_OPENED,
    TUNED_BY_NUMBER,
    SCORES_CHANGED,
    TRANSLATE_DOWNLOADED
}
