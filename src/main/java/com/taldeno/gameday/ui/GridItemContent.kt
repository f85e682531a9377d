/*
 * Draws one channel result card in a lazy grid by looking up the row at the given index and
 * building its focus modifier under a "CHANNELS|" plus row-key id.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.lineup.HiddenChannels
import com.taldeno.gameday.lineup.ListRow
import com.taldeno.gameday.search.ResultRow

internal class GridItemContent(
    private val items: List<ListRow>,
    private val query: String,
    private val hiddenChannels: Set<Long>,
    private val playChannel: (List<LiveChannel>, Int) -> Unit,
    private val resultRow: ResultRow,
    private val target: String?,
    private val card: FocusRequester,
    private val nav: GlobalSearchNav,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val channel = items[index]
        // The card is flagged when its channel is in hiddenChannels; clicking it plays the whole
        // channel list from resultRow, starting at this cell's index, and throws if resultRow is
        // not ResultRow.Channels.
        ChannelResult(
            channel,
            query,
            mod(target, card, nav, "CHANNELS|${channel.key}"),
            CARD_W,
            HiddenChannels.isHidden(channel, hiddenChannels),
        ) { playChannel((resultRow as ResultRow.Channels).items.map { it.forPlayer() }, index) }
    }
}
