/*
 * Text sizes for the show screen, from the largest title down to the minimum.
 */
package com.taldeno.gameday.ui

// Show screen type sizes.
object ShowType {
    const val TITLE = 34
    const val TITLE_COMPACT = 24
    const val SEASON = 16
    const val EPISODE_TITLE = 18
    const val BODY = 15
    const val SMALL = 14
    const val MIN = 13
}
