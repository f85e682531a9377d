package com.taldeno.gameday.remote

import com.taldeno.gameday.GameView
import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.hopper.HopperEntry
import com.taldeno.gameday.hopper.HopperItem
import com.taldeno.gameday.hopper.HopperItems

/**
 * Something the phone can ask the TV to play. [PhonePlays] turns it into the matching call.
 */
sealed interface PhonePlay {
    /**
     * Shown to the user for this play; several variants derive it instead of storing it.
     */
    val title: String

    data class Game(val view: GameView) : PhonePlay {
        override val title: String get() = view.game.headline()
    }

    data class OpenWall(val view: GameView, override val title: String) : PhonePlay

    /** One feed of a game's wall, by channel id. */
    data class Tile(val view: GameView, val channelId: Long, override val title: String) : PhonePlay

    /** A live channel, plus the list it was picked from and its position there. */
    data class Channel(
        val channel: LiveChannel,
        val list: List<LiveChannel>,
        val index: Int,
    ) : PhonePlay {
        /**
         * Read from the channel, not the list, so it follows whichever channel was picked.
         */
        override val title: String get() = channel.title
    }

    data class Title(val item: VodItem) : PhonePlay {
        override val title: String get() = item.title
    }

    data class Resume(val entry: WatchEntry) : PhonePlay {
        override val title: String get() = entry.item.title
    }

    /** The live hopper item for games and channels; null for every other play. */
    fun asItem(): HopperItem? = when (this) {
        is Game -> HopperItem(HopperEntry(HopperItems.slotOf(view), auto = true), game = view)
        is Channel -> HopperItem(HopperEntry(HopperItems.slotOf(channel), auto = true), channel = channel)
        is Tile, is OpenWall, is Title, is Resume -> null
    }
}
