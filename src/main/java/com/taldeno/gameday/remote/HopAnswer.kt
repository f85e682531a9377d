package com.taldeno.gameday.remote

import com.taldeno.gameday.hopper.HopperItem
import com.taldeno.gameday.hopper.SlotKind

/** The verdict answered to a channel or hopper write: Ok, or No with a reason. */
data class HopAnswer(val ok: Boolean, val error: String? = null) {
    companion object {
        val OK = HopAnswer(true)
        fun no(why: String) = HopAnswer(false, why)

        // Refuse a game that has ended or has no stream yet; null when the item may go ahead
        fun refusal(item: HopperItem):
            HopAnswer? = when {
            // Only game slots are checked; other slot kinds always go ahead.
            item.slot.kind != SlotKind.GAME ->
                null

            // Ended is tested before streams, so a finished game with no stream reports "is over".
            item.entry.ended ->
                no("${item.slot.title} is over")

            // A missing game counts the same as one with an empty stream list.
            item.game == null || item.game.streams.isEmpty() ->
                no("No stream for ${item.slot.title} yet")

            else ->
                null
        }
    }
}
