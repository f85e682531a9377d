/*
 * Renders a Channels result row as one channel card per item in a lazy list, being itself a
 * function applied to a LazyListScope. Each card gets its focus modifier from mod with a
 * "CHANNELS|" key, and its hidden flag from HiddenChannels.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusRequester
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.lineup.HiddenChannels
import com.taldeno.gameday.search.ResultRow

/** Result lane of channel cards for the Channels section. */
internal class ChannelsResultLane(
    private val row: ResultRow,
    private val q: String,
    private val hiddenChannels: Set<Long>,
    private val playChannel: (List<LiveChannel>, Int) -> Unit,
    private val target: String?,
    private val card: FocusRequester,
    private val nav: GlobalSearchNav,
) : (LazyListScope) -> Unit {
    override fun invoke(thisResultLane: LazyListScope) {
        // Throws ClassCastException unless the row is ResultRow.Channels.
        val items = (row as ResultRow.Channels).items
        thisResultLane.items(
            items.size,
            key = { idx -> items[idx].key },
            contentType = { null },
        ) { idx ->
            val item = items[idx]
            ChannelResult(
                item, q,
                mod(target, card, nav, "CHANNELS|${item.key}"),
                CARD_W,
                HiddenChannels.isHidden(item, hiddenChannels),
            ) {
                // The player gets every channel of the lane, converted, plus the tapped one's
                // index.
                playChannel(items.map { it.forPlayer() }, idx)
            }
        }
    }
}
