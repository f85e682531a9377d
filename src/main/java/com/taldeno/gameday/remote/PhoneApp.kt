package com.taldeno.gameday.remote

import com.taldeno.gameday.GameView
import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.hopper.HopperItem

/**
 * The phone app, as the phone remote sees it.
 *
 * Each call starts something on the TV and returns the outcome as one [HopAnswer].
 */
interface PhoneApp {
    /**
     * Opens the wall for the given view; the result comes back as a single answer.
     */
    fun openWall(view: GameView): HopAnswer
    /**
     * Opens the title's page on the TV.
     */
    fun openTitle(item: VodItem): HopAnswer

    /** Plays the channel at [index] in [list]. */
    fun playChannel(list: List<LiveChannel>, index: Int): HopAnswer

    /** Plays channel [channelId] from the given view. */
    fun playTile(view: GameView, channelId: Long): HopAnswer

    /** Resumes whatever [entry] is. */
    fun resume(entry: WatchEntry): HopAnswer

    /** Plays a Hopper item. */
    fun playItem(item: HopperItem): HopAnswer

    /** Whether a title is playing on the TV right now. */
    val vodPlaying: Boolean
}
